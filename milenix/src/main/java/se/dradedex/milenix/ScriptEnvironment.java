/*
 * Groups what one skin's scripts run with: the skin string, a class loader, a pool of script
 * engines, a cache of compiled scripts keyed by File with a Long stored beside each, and a
 * BeanShell Interpreter. The constructor only assigns the five public fields, which callers can
 * replace at any time.
 */
package se.dradedex.milenix;

import bsh.Interpreter;

import java.io.File;
import java.net.URLClassLoader;
import java.util.Map;

import javafx.util.Pair;

import javax.script.CompiledScript;

public class ScriptEnvironment {
    public String skin;
    public URLClassLoader classLoader;
    public ScriptEnginePool scriptEnginePool;
    public Map<File, Pair<Long, CompiledScript>> compiledScriptCache;
    public Interpreter interpreter;

    public ScriptEnvironment(String skin,
                             URLClassLoader classLoader,
                             ScriptEnginePool scriptEnginePool,
                             Map<File, Pair<Long, CompiledScript>> compiledScriptCache,
                             Interpreter interpreter) {
        this.skin = skin;
        this.classLoader = classLoader;
        this.scriptEnginePool = scriptEnginePool;
        this.compiledScriptCache = compiledScriptCache;
        this.interpreter = interpreter;
    }
}
