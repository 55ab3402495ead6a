/*
 * Tests the script engines that ScriptEnginePool hands out per ScriptLanguage: their type and a
 * simple evaluation for each. Two more tests build a GroovierScriptEngine directly to check how it
 * keeps imports across eval calls.
 */
package net.milenix.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.junit.Test;

import se.dradedex.milenix.ScriptEnginePool;
import se.dradedex.milenix.ScriptLanguage;

/**
 * The program's script languages come with its own engines, which evaluate expressions.
 */
public class ScriptEnginesTest {

    private final ScriptEnginePool pool = new ScriptEnginePool(getClass().getClassLoader());

    @Test
    public void beanShellExpression() throws Exception {
        ScriptEngine bsh = pool.get(ScriptLanguage.BEANSHELL);
        assertTrue(bsh instanceof SmartBshScriptEngine);
        // With x bound to 20, the expression gives 20 * 2 + 2 = 42; the cast to Number allows any
        // numeric result type.
        bsh.put("x", 20);
        assertEquals(42, ((Number) bsh.eval("x * 2 + 2")).intValue());
    }

    @Test
    public void groovyExpression() throws Exception {
        ScriptEngine groovy = pool.get(ScriptLanguage.GROOVY);
        assertTrue(groovy instanceof GroovierScriptEngine);
        assertEquals(6, ((Number) groovy.eval("[1, 2, 3].sum()")).intValue());
    }

    @Test
    public void groovyRemembersEveryImport() throws Exception {
        // A new engine, not one from the pool, so the import setting affects only this test.
        GroovierScriptEngine groovy = new GroovierScriptEngine();
        groovy.setRememberImports(true);
        groovy.eval("import java.util.concurrent.atomic.AtomicInteger;\nimport java.util.concurrent.atomic.AtomicLong;\n1");
        // AtomicLong is used without an import, so this eval resolves only if the earlier script's
        // imports were kept; the result is a Long, hence 2L.
        assertEquals(2L, groovy.eval("new AtomicLong(2).get()"));
    }

    @Test
    public void groovyForgetsFailedImport() throws Exception {
        GroovierScriptEngine groovy = new GroovierScriptEngine();
        groovy.setRememberImports(true);
        try {
            // Importing an unknown class must throw ScriptException.
            groovy.eval("import no.such.Thing\n1");
            fail("unknown class imported");
        } catch (ScriptException expected) {
        }
        // A later plain script still evaluates, so the failed import was not kept and does not
        // break later scripts.
        assertEquals(2, groovy.eval("1 + 1"));
    }
}
