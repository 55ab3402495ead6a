/*
 * Runs a script section through the evaluator's script engine and writes what the script prints
 * into the output, plus the result for eval scriptlets. When compilation is enabled and the engine
 * supports it, the script is compiled once and cached on the node. Definition scriptlets run only
 * the first time. The engine's out binding is swapped for a capturing writer during the run and
 * restored afterwards.
 */
package se.dradedex.milenix.ast;

import bsh.engine.BshScriptEngine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import net.milenix.util.Profiler;

import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.tags.Element;

public class ScriptletNode extends ASTNode {
	/**
	 * Null until the first compile; reused by later evaluations of this node.
	 */
	private CompiledScript compiled;
	private final boolean evalScriptlet;
	private final boolean definitionScriptlet;
	private boolean defined;
	
	public ScriptletNode(Element elem) {
		super(elem.getContentSection());
		evalScriptlet=elem.isEvalScriptlet();
		definitionScriptlet=elem.isDefinitionScriptlet();
	}

	@Override
	protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException {
		// Definition scriptlets are only evaluated once
		if (definitionScriptlet && defined)
			return;
		// Saved so that an out binding set by an enclosing run survives this one.
		Object oldOut=ev.getVar("out");
		StringWriter sw=new StringWriter();
		PrintWriter pw=new PrintWriter(sw);
		ScriptEngine scriptEngine=ev.getScriptEngine();
		scriptEngine.put("out", pw);
		try {
			// BeanShell engines are always interpreted, even though they implement Compilable.
			if (ev.getAlbumEngine().compile && this.compiled==null
					&& scriptEngine instanceof Compilable && !(scriptEngine instanceof BshScriptEngine)) {
				try (Profiler.Sample profile = Profiler.profile("Compiling scriptlets")) {
					this.compiled=((Compilable)scriptEngine).compile(section.toString());
				}
				this.defined=true;
			}

			Object result;
			if (this.compiled!=null) {
				if (MileNix.logger.isLoggable(Level.FINEST)) {
					System.out.println("-------------------------");
					System.out.println("Evaluating compiled snippet: ");
					System.out.println(section.toString());
					System.out.println("-------------------------");
				}
				try (Profiler.Sample profile = Profiler.profile("Executing compiled scriptlet")) {
					result=compiled.eval();
				}
			} else {
				try (Profiler.Sample profile = Profiler.profile("Executing interpreted scriptlet")) {
					result=scriptEngine.eval(section.toString());
				}
				if (MileNix.logger.isLoggable(Level.FINEST)) {
					System.out.println("-------------------------");
					System.out.println("Evaluating snippet: ");
					System.out.println(section.toString());
					System.out.println("-------------------------");
				}
			}
			this.defined=true;
			pw.flush();
			out.append(sw.toString());

			// Integral doubles print without a fraction, so a result of 3.0 is output as 3.
			if (result instanceof Double) {
				double d=(Double)result;
				if (d==(long)d) result=(long)d;
			}
			
			if (result!=null && evalScriptlet) {
				out.append(result.toString());
			}
		} catch (ScriptException ex) {
			// Aborts pass through unwrapped, so callers can tell them apart from script errors.
			if (ex.getCause() instanceof OperationAbortedException)
				throw (OperationAbortedException)ex.getCause();
			
			// When the section's source file is known, the error is rethrown with that file and
			// the section's first line.
			if (section.getSourceFile()!=null)
				throw se.dradedex.util.ScriptException.of(ex, section.getSourceFile(), section.getSourceLineNumber(0));
			else
				throw ex;
		} catch (Throwable t) {
			// Any other failure is logged with the scriptlet text and rethrown unchanged.
			System.out.println("Caught "+t+" for: ["+section+"]");
			throw t;
		} finally {
			// With no earlier value, the binding is removed rather than left pointing at this
			// run's writer.
			if (oldOut!=null) {
				scriptEngine.put("out", oldOut);
			} else {
				scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE).remove("out");
			}
		}
	}
}
