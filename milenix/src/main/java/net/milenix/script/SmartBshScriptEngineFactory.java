package net.milenix.script;

import bsh.engine.BshScriptEngineFactory;

import javax.script.ScriptEngine;

/**
 * Makes {@link SmartBshScriptEngine}s for BeanShell. It is registered as a javax.script engine
 * factory under BeanShell's own engine name, and as the program comes first on the class path it
 * takes the place of BeanShell's factory in every ScriptEngineManager, so ScriptLanguage.BEANSHELL
 * and the engines of a make are smart ones.
 */
public class SmartBshScriptEngineFactory extends BshScriptEngineFactory {

    @Override
    public ScriptEngine getScriptEngine() {
        return new SmartBshScriptEngine();
    }
}
