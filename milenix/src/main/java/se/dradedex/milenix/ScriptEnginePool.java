package se.dradedex.milenix;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Holds one script engine per script language, created on first use through the skin's class
 * loader, so that scripts of one make share their variables.
 */
public class ScriptEnginePool {
	private final ScriptEngineManager manager;
	private final Map<ScriptLanguage, ScriptEngine> engines = new HashMap<>();

	public ScriptEnginePool(ClassLoader classLoader) {
		manager = new ScriptEngineManager(classLoader);
	}

	public synchronized ScriptEngine get(ScriptLanguage language) {
		return engines.computeIfAbsent(language, l -> manager.getEngineByName(l.getLookupName()));
	}

	/**
	 * @return the value of a variable in the engine's scope, or in the global scope, or null
	 */
	public static Object getVar(String name, ScriptEngine engine) {
		Object value = engine.getBindings(ScriptContext.ENGINE_SCOPE).get(name);
		if (value == null && engine.getBindings(ScriptContext.GLOBAL_SCOPE) != null)
			value = engine.getBindings(ScriptContext.GLOBAL_SCOPE).get(name);
		return value;
	}
}
