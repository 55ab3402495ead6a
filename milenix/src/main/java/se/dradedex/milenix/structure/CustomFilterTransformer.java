/*
 * Selects album objects whose Groovy filter expression evaluates to true and adds their files to a
 * new virtual folder. transform stores the tree, and init builds a fresh script engine on the
 * class loader of the tree's script environment, adds a fixed set of imports and compiles the
 * expression. Every object streamed from the tree is then evaluated. eval binds a read-only proxy
 * of the object as both "ao" and "obj", and only a result equal to Boolean.TRUE counts as a match.
 * Equality, hashing and copying depend only on the expression. The compiled script, tree and
 * engine are transient per-run state.
 */
package se.dradedex.milenix.structure;

import java.util.Objects;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;

import net.milenix.ObjectException;
import net.milenix.script.GroovierScriptEngine;
import net.milenix.util.ReadOnlyProxy;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.jsr223.GroovyScriptEngineFactory;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.VirtualFolder;

public class CustomFilterTransformer implements Transformer<CustomFilterTransformer> {

	/**
	 * Default keeps video objects; the text after // is a Groovy comment, so it acts only as a
	 * label.
	 */
	private String filterExpression = "obj.category==Category.video // Videos";
	/**
	 * Null until the first transform; init replaces it on every run.
	 */
	private transient CompiledScript compiled;
	private transient AlbumObject tree;
	private transient GroovierScriptEngine scriptEngine;
	/**
	 * Static, so one factory is shared by all instances.
	 */
	private final static transient GroovyScriptEngineFactory groovyFactory = new GroovyScriptEngineFactory();

	public String getFilterExpression() {
		return filterExpression;
	}

	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}

	@Override
	public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) throws ObjectException {
		this.tree = tree;
		// Must run before the stream, because eval reads scriptEngine and compiled.
		init();
		Support.toStream(tree, true).filter(ao -> eval(ao)).forEach(ao -> newRoot.addFileOf(ao));
		return newRoot;
	}

	private boolean eval(AlbumObject ao) {
		// The script only ever sees a read-only proxy of the object.
		final AlbumObject readOnlyObj = ReadOnlyProxy.createReadOnlyProxy(ao, AlbumObject.class);
		// The bindings belong to the whole engine, so binding and evaluating are locked together;
		// otherwise parallel evaluations could overwrite each other's "ao" and "obj".
		synchronized (scriptEngine) {
			try {
				Bindings bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
				bindings.put("ao", readOnlyObj);
				bindings.put("obj", readOnlyObj);
				Object res = compiled.eval();
				// Any non-Boolean result, including null or the string "true", counts as no match.
				return Boolean.TRUE.equals(res);
			} catch (ScriptException ex) {
				throw new ObjectException(ao, "Error evaluating custom filter script", ex);
			} finally {
				// Runs even when evaluation fails; the cast needs the object to be an
				// AlbumObjectImpl, or it throws ClassCastException.
				if (ao.getFactory().isForAlbumMaking())
					((AlbumObjectImpl) ao).invalidateVars();
			}
		}
	}

	private void init() {
        scriptEngine = new GroovierScriptEngine(groovyFactory, tree.getEngine().getScriptEnvironment().classLoader, 
				new CompilerConfiguration(CompilerConfiguration.DEFAULT));
		scriptEngine.addImports("java.awt.*", "java.awt.event.*", "javax.swing.*", "javax.swing.event.*", 
				"se.dradedex.milenix.*", "static se.dradedex.milenix.MileNixUtilities.*", "se.dradedex.util.*", 
				"static se.dradedex.util.Colors.hex8", "se.dradedex.explorer.*", "se.dradedex.component.*", 
				"se.dradedex.tags.*", "net.milenix.*", "net.milenix.util.*", "net.miginfocom.swing.*");
		try {
			compiled = scriptEngine.compile(filterExpression);
		} catch (ScriptException ex) {
			// The failure is reported with a null object, since compilation is not tied to any
			// album object.
			throw new ObjectException(null, "Error compiling expression", ex);
		}
    }

	@Override
	public int hashCode() {
		int hash = 5;
		// Uses only filterExpression, which keeps it consistent with equals.
		hash = 59 * hash + Objects.hashCode(this.filterExpression);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CustomFilterTransformer other = (CustomFilterTransformer) obj;
		return Objects.equals(this.filterExpression, other.filterExpression);
	}

	@Override
	public CustomFilterTransformer copy() {
		CustomFilterTransformer copy = new CustomFilterTransformer();
		// Only the expression carries over; the engine and compiled script are rebuilt on the
		// copy's next transform.
		copy.filterExpression = filterExpression;
		return copy;
	}

	@Override
	public String toString() {
		return "CustomFilterTransformer{filterExpression=" + filterExpression + '}';
	}
	
}
