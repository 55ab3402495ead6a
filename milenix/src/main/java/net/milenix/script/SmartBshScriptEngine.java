package net.milenix.script;

import bsh.engine.BshScriptEngine;

import java.io.Reader;

import javax.script.Bindings;
import javax.script.ScriptException;

import se.dradedex.util.Scope;

/**
 * A Bean Shell script engine that uses the opportunity given by a bindings to Scope object, if that is possible.
 */
public class SmartBshScriptEngine extends BshScriptEngine {

    /**
     * One adapter is reused and re-pointed on every eval, so concurrent evals on the same engine
     * share it.
     */
    BshBindingsAdapter adapter = new BshBindingsAdapter();

    @Override
    public Object eval(String script, Bindings bindings) throws ScriptException {
        // Scope bindings are wrapped so BeanShell sees Primitive values; other Bindings are passed
        // through as given.
        return super.eval(script, bindings instanceof Scope ? adapter.setRealBindings((Scope) bindings) : bindings);
    }

    @Override
    public Object eval(Reader reader, Bindings bindings) throws ScriptException {
        return super.eval(reader, bindings instanceof Scope ? adapter.setRealBindings((Scope) bindings): bindings);
    }
}
