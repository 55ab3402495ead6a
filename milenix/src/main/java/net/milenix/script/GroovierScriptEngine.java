/*
 * Extends Groovy's JSR-223 engine with imports that carry over from one script to the next. The
 * constructors build a GroovyClassLoader from the given parent loader and the
 * CompilerConfiguration that this engine keeps. addImports turns import strings into an
 * ImportCustomizer added to that configuration, and a set of already added strings keeps each
 * string from being added twice. When rememberImports is on, eval scans the leading import
 * statements of each script it has evaluated and feeds them to addImports, so later scripts can
 * use those imports without declaring them.
 */
package net.milenix.script;

import groovy.lang.GroovyClassLoader;

import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

import javax.script.ScriptContext;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.jsr223.GroovyScriptEngineImpl;

public class GroovierScriptEngine extends GroovyScriptEngineImpl {

    private boolean rememberImports = false;
    private final Set<String> imports = new HashSet<String>();
    private CompilerConfiguration config;
    private ScriptEngineFactory factory;
    /**
     * Splits on a single whitespace character or semicolon, so "static a.B.c" yields exactly two
     * tokens.
     */
    private static final Pattern tokenSeparator = Pattern.compile("\\s|;");

    public GroovierScriptEngine() {
        this(null, Thread.currentThread().getContextClassLoader(), new CompilerConfiguration());
    }

    public GroovierScriptEngine(ClassLoader parent) {
        this(null, parent, new CompilerConfiguration());
    }

    public GroovierScriptEngine(ScriptEngineFactory factory, ClassLoader parent, CompilerConfiguration config) {
        this.factory = factory;
        this.config = config;
        // The same config object is handed to the class loader, which is where customizers later
        // added by addImports are registered.
        GroovyClassLoader classLoader = new GroovyClassLoader(parent, config);
        super.setClassLoader(classLoader);
    }

    public CompilerConfiguration getConfig() {
        return config;
    }

    public ScriptEngineFactory getFactory() {
        return factory;
    }

    @Override
    public Object eval(String script, ScriptContext ctx) throws ScriptException {
        // Imports are recorded after a successful evaluation, so they apply to later scripts; the
        // current script already declares them itself.
        Object result = super.eval(script, ctx);
        if (rememberImports)
            rememberImports(script);
        return result;
    }

    public boolean isRememberImports() {
        return rememberImports;
    }

    public void setRememberImports(boolean rememberImports) {
        this.rememberImports = rememberImports;
    }

    public void addImports(String... imports) {
        ImportCustomizer ic = null;
        for (String imp : imports) {
            if (!this.imports.contains(imp)) {
                if (ic == null) {
                    ic = new ImportCustomizer();
                }

                // Example: "static java.lang.Math.max" gives addStaticImport("java.lang.Math",
                // "max"), "static java.lang.Math.*" gives addStaticStars("java.lang.Math"), and
                // "java.util.*" gives addStarImports("java.util").
                String[] tokens = tokenSeparator.split(imp);
                if (tokens[0].equals("static")) {
                    // A static import that does not split into exactly two tokens is skipped and
                    // not recorded in the set, so a later call may try the same string again.
                    if (tokens.length != 2)
                        continue;
                    int dotStarIndex = tokens[1].indexOf(".*");
                    if (dotStarIndex > 0) {
                        ic.addStaticStars(new String[]{tokens[1].substring(0, dotStarIndex)});
                    } else {
                        int lastDotIndex = tokens[1].lastIndexOf('.');
                        if (lastDotIndex >= 0) {
                            ic.addStaticImport(tokens[1].substring(0, lastDotIndex),
                                    tokens[1].substring(lastDotIndex + 1));
                        }
                    }
                } else {
                    int dotStarIndex = imp.indexOf(".*");
                    if (dotStarIndex > 0) {
                        ic.addStarImports(new String[]{imp.substring(0, dotStarIndex)});
                    } else {
                        ic.addImports(new String[]{imp});
                    }
                }
                this.imports.add(imp);
            }
        }
        if (ic != null) {
            config.addCompilationCustomizers(new CompilationCustomizer[]{ic});
        }
    }

    private void rememberImports(String script) {
        Scanner scanner = new Scanner(script);
        // Unlike tokenSeparator, this delimiter folds runs of whitespace and semicolons into one
        // break.
        scanner.useDelimiter("[\\s;]+");
        try {
            while (scanner.hasNext()) {
                String token = scanner.next();
                // Only imports at the very start of the script are taken. For "import
                // java.util.List; import static java.lang.Math.max; println 1", two imports are
                // added and the token "println" stops the loop. A script that ends right after
                // "import" ends the scan through the caught exception.
                if (token.equals("import")) {
                    String nextToken = scanner.next();
                    if (nextToken.equals("static"))
                        addImports("static " + scanner.next());
                    else
                        addImports(nextToken);
                } else
                    break;
            }
        } catch (NoSuchElementException e) {
            // Ignore
        }
    }


}
