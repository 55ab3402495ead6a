/*
 * Wraps each javax.script engine factory found by ScriptEngineManager as a language entry whose
 * display name is "Language (Engine)", skipping engines named "Graal.js" and "placeholder". The
 * static block builds the values array and the set of supported extensions first, then resolves
 * BEANSHELL and GROOVY by extension, then fills the extension-to-MIME map. That order matters,
 * because extensionOf reads values. Lookups go either by any engine name, ignoring case, or by
 * primary extension, and both throw IllegalArgumentException when nothing matches.
 */
package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

public class ScriptLanguage {

    /**
     * Languages are kept in the order the manager reports its factories, and valueOf and
     * extensionOf return the first match in that order.
     */
    private static final ScriptLanguage[] values;

    /**
     * Only the primary, first-listed extension of each factory is recorded here.
     */
    private static final Set<String> supportedExtensions = new HashSet<>();

    public final static ScriptLanguage BEANSHELL;
    public final static ScriptLanguage GROOVY;

    private final String visibleName;
    private final ScriptEngineFactory factory;
    
    private static Map<String, String> syntaxHighlighting;
    
    static {
        ArrayList<ScriptLanguage> languages = new ArrayList<>();
        ScriptEngineManager mgr = new ScriptEngineManager();
        for (ScriptEngineFactory factory : mgr.getEngineFactories()) {
            if (factory.getEngineName().equals("Graal.js")) {
                continue;
            }
            if (factory.getEngineName().equals("placeholder")) {
                continue;
            }
            ScriptLanguage sl = new ScriptLanguage(
                    factory.getLanguageName()+" ("+factory.getEngineName()+")",
                    factory
            );
            languages.add(sl);
            supportedExtensions.add(sl.getExtension());
        }
        values = languages.toArray(new ScriptLanguage[languages.size()]);

        // If no engine reports "bsh" or "groovy", extensionOf throws here, and class
        // initialisation fails with ExceptionInInitializerError.
        BEANSHELL = extensionOf("bsh");
        GROOVY = extensionOf("groovy");
        
        // Extensions without an entry fall back to "text/text" in getMimeType.
        syntaxHighlighting = new HashMap<String, String>() {{
            put("bsh", "text/java");
            put("groovy", "text/groovy");
            put("js", "text/javascript");
            put("lua", "text/lua");
        }};
    }

    public ScriptLanguage(String visibleName, ScriptEngineFactory factory) {
        this.visibleName = visibleName;
        this.factory = factory;
    }

    public static ScriptLanguage[] values() {
        return values;
    }
    
    public String getLookupName() {
        // The first of the factory's names, and valueOf accepts it back because it searches all
        // names.
        return factory.getNames().get(0);
    }

    @Override
    public String toString() {
        return visibleName;
    }

    public String getLanguageName() {
        return factory.getLanguageName();
    }
    
    public String getExtension() {
        return factory.getExtensions().get(0);
    }
    
    public String getMimeType() {
        // For example "lua" gives "text/lua", while an extension such as "py" gives "text/text".
        return syntaxHighlighting.getOrDefault(getExtension(), "text/text");
    }
    
    public static Set<String> getSupportedExtensions() {
        return supportedExtensions;
    }

    public static ScriptLanguage valueOf(String name) {
        for (ScriptLanguage lang : values) {
            for (String n : lang.factory.getNames()) {
                // Any of the factory's names matches, ignoring case, so "GROOVY" finds a factory
                // that lists "groovy".
                if (n.equalsIgnoreCase(name)) {
                    return lang;
                }
            }
        }
        throw new IllegalArgumentException("No ScriptLanguage enum constant for name "+name);
    }

    public static ScriptLanguage extensionOf(String ext) {
        // values is null only while the static block is still running and has not yet assigned it.
        if (values == null) {
            throw new RuntimeException("oh not null");
        }
        for (ScriptLanguage lang : values) {
            // The match is exact and case-sensitive, and it checks only the first extension of
            // each factory.
            if (lang.getExtension().equals(ext)) {
                return lang;
            }
        }
        throw new IllegalArgumentException("No ScriptLanguage enum constant for extension "+ext);
    }
}
