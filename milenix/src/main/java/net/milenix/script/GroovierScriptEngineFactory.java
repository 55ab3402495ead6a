package net.milenix.script;

import javax.script.ScriptEngine;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.jsr223.GroovyScriptEngineFactory;

/**
 * Makes {@link GroovierScriptEngine}s for Groovy. It is registered as a javax.script engine
 * factory under Groovy's own engine name, and as the program comes first on the class path it
 * takes the place of Groovy's factory in every ScriptEngineManager, so ScriptLanguage.GROOVY and
 * the engines of a make are groovier ones.
 */
public class GroovierScriptEngineFactory extends GroovyScriptEngineFactory {

    @Override
    public ScriptEngine getScriptEngine() {
        return new GroovierScriptEngine(this, Thread.currentThread().getContextClassLoader(), new CompilerConfiguration());
    }
}
