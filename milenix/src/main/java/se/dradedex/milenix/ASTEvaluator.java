/*
 * Evaluation context for scripts that keeps a stack of Scope maps and mirrors each entered or
 * exited scope into a script engine through AlbumBean.pushVars and popVars, so the variables
 * scripts see follow the nesting. The engine is fetched lazily from the album's pool for the
 * current language and cached until the language changes. Variable reads go through the engine
 * rather than the Scope stack.
 */
package se.dradedex.milenix;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import se.dradedex.util.Scope;

/** This class holds the scope to be used when evaluating scripts */
public class ASTEvaluator {
private final AlbumBean albumEngine;
private Scope currentScope = new Scope();
private Scope currentFolderScope;
private int row;
private ScriptLanguage scriptLanguage = null;
private ScriptEngine scriptEngine;

	public ASTEvaluator(AlbumBean albumBean,ScriptLanguage language) {
		albumEngine = albumBean;
		setScriptLanguage(language);
	}
	
	public ASTEvaluator(AlbumBean albumBean,Scope scope) {
		albumEngine = albumBean;
		setScope(scope);
	}

	public void enterScope(Scope scope) {
		if (currentScope==null) {
			currentScope = scope;
		}
		else {
			// Pushing the new map on top keeps the outer scope reachable, so exitScope can return
			// to it.
			currentScope = currentScope.push(scope.getMap());
		}
		AlbumBean.pushVars(scope, getScriptEngine());
	}
	
	public Scope exitScope(Scope scope) {
		// A mismatch is only reported, and the top scope is popped anyway.
		if (currentScope.getMap()!=scope.getMap()) System.err.println("Not exiting same scope as last entered: "+scope.getName()+" vs "+currentScope.getName());
		currentScope = AlbumBean.popVars(currentScope,getScriptEngine());
		if (currentScope==null) throw new RuntimeException("currentScope is null");
		return currentScope;
	}
	
	public void reset() {
		Bindings bindings = getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE);
		for (Object p:currentScope.keySet()) {
			// Only keys without a dot are removed from the engine bindings, but every key is then
			// cleared from the scope.
			if (((String)p).indexOf('.')==-1) bindings.remove(p);
		}
		currentScope.clear();
	}
	
	private void setScope(Scope scope) {
		enterScope(scope);
	}

	public Scope getScope() {
		return currentScope;
	}
	
	void setCurrentFolderScope(Scope currentFolderScope) {
		this.currentFolderScope = currentFolderScope;
	}
	
	public Scope getCurrentFolderScope() {
		return currentFolderScope;
	}
	
	public AlbumBean getAlbumEngine() {
		return albumEngine;
	}
	
	public Object getUsing() {
		return albumEngine.using;
	}
	
	public ScriptEngine getScriptEngine() {
		// setScriptLanguage drops the cached engine, so the next call fetches one for the new
		// language from the pool.
		if (scriptEngine==null) return scriptEngine = albumEngine.scriptEnginePool.get(getScriptLanguage());
		return scriptEngine;
	}
	
	public void setScriptLanguage(ScriptLanguage language) {
		this.scriptLanguage = language;
		scriptEngine = null;
	}
	
	/** if given variable is "" or null 
	 * the method returns false otherwise true*/
	public boolean exists(String name) {
		Object val = getVar(name);
		if (val==null) return false;
		if ((val instanceof String || val instanceof StringBuilder)) {
			return val.toString().length()>0;
		}
		return true; //non-string values always exist
	}
	
	public Object getVar(String name) {
		return ScriptEnginePool.getVar(name, getScriptEngine());
	}
	
	public <T> T getVar(String name,T defaultValue) {
		@SuppressWarnings("unchecked")
		T val = (T)getVar(name); 
		if (val==null) val = defaultValue;
		return val;
	}
	
	public int getRow() {
		return row;
	}
	
	public void setRow(int row) {
		this.row = row;
	}
	
	public ScriptLanguage getScriptLanguage() {
		// A null language, as left by the Scope constructor, falls back to the album's language.
		return scriptLanguage!=null?scriptLanguage:albumEngine.getScriptLanguage();
	}
	
}
