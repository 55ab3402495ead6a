/*
 * Reads and writes the controls of the first HTML form on a JavaFX WebEngine page. getMap collects
 * control names and values into a map, and syncUI pushes a map's values back into the matching
 * controls. WebEngine must be used on the FX application thread. When called from any other
 * thread, FXWorker posts the work with Platform.runLater and blocks until it finishes, then
 * rethrows its exception.
 */
package se.dradedex.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

public class WebBinder {
    public static Map<String, Object> getMap(WebEngine engine) throws IOException {
        return getMap(engine, new HashMap<>());
    }

    public static Map<String, Object> getMap(WebEngine engine, Map<String, Object> vars) throws IOException {
        // On the FX thread the work runs directly, because posting it and then waiting would block
        // the very thread that must run it.
        if(Platform.isFxApplicationThread())
            return doGetMap(engine, vars);
        else
            try {
                return new FXWorker<Map<String,Object>>().invokeAndWait(() -> doGetMap(engine, vars));
            } catch(Exception ex) {
                // A missing form surfaces as IOException; any other checked failure is wrapped in
                // RuntimeException.
                if(ex instanceof IOException)
                    throw (IOException)ex;
                throw new RuntimeException(ex);
            }
    }

    private static Map<String, Object> doGetMap(WebEngine engine, Map<String, Object> vars) throws IOException {
        // A non-numeric result is treated as zero forms, which throws instead of failing the cast.
        Object lengthObj = engine.executeScript("document.forms.length");
        int formCount = (lengthObj instanceof Number)
                ? ((Number)lengthObj).intValue()
                : 0;
        if(formCount == 0)
            throw new IOException("Skin user interface missing <form> tag");

        // Only forms[0] is read, and each property takes its own executeScript round trip.
        int elementsLength = ((Number)engine.executeScript("document.forms[0].elements.length")).intValue();

        for(int i=0; i<elementsLength; i++) {
            String name = (String)engine.executeScript("document.forms[0].elements[" + i + "].name");
            String type = (String)engine.executeScript("document.forms[0].elements[" + i + "].type");
            if(name == null || name.isEmpty() || type == null)
                continue; // Skip unnamed controls

            switch(type) {
                // A checkbox stores its checked Boolean, not its value attribute.
                case "checkbox":
                    Object checked = engine.executeScript("document.forms[0].elements[" + i + "].checked");
                    vars.put(name, checked);
                    break;
                case "radio":
                    Boolean isChecked = (Boolean)engine.executeScript("document.forms[0].elements[" + i + "].checked");
                    // Only the checked button of a radio group stores its value. If none is
                    // checked, the map keeps whatever the caller's map held for that name.
                    if(isChecked != null && isChecked) {
                        Object value = engine.executeScript("document.forms[0].elements[" + i + "].value");
                        vars.put(name, value);
                    }
                    break;
                default:
                    // Other controls store their value property. When a later control has the same
                    // name, it overwrites the earlier entry.
                    Object value = engine.executeScript("document.forms[0].elements[" + i + "].value");
                    vars.put(name, value);
                    break;
            }
        }

        return vars;
    }

    public static void syncUI(Map<String, Object> vars, WebEngine engine) throws IOException {
        if(Platform.isFxApplicationThread())
            doSyncUI(vars, engine);
        else
            try {
                new FXWorker<Void>().invokeAndWait(() -> {doSyncUI(vars, engine); return null;});
            } catch(Exception ex) {
                if(ex instanceof IOException)
                    throw (IOException)ex;
                throw new RuntimeException(ex);
            }
    }

    private static void doSyncUI(Map<String, Object> vars, WebEngine engine) throws IOException {
        Object formLengthObj = engine.executeScript("document.forms.length");
        int formCount = (formLengthObj instanceof Number)
                ? ((Number)formLengthObj).intValue()
                : 0;
        if(formCount == 0)
            throw new IOException("Skin user interface missing <form> tag");

        for(Map.Entry<String, Object> e : vars.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();

            // namedItem looks a control up by name or id, and names with no control are skipped by
            // if(control). File inputs are left untouched. The change event fires only when the
            // value really changed, so listeners don't run for values that were already in place.
            String script = "var control = document.forms[0].elements.namedItem(" + toJsValue(name) + ");" +
                "if(control) {" +
                "  var type = control.type;" +
                "  var oldVal;" +
                "  switch(type) {" +
                "    case 'checkbox': oldVal = control.checked; control.checked = " + toJsValue(value) + "; break;" +
                "    case 'file': break;" +
                "    default: oldVal = control.value; control.value = " + toJsValue(value) + "; break;" +
                "  }" +
                "  if(oldVal !== (type==='checkbox'?control.checked:control.value)) {" +
                "    control.dispatchEvent(new Event('change'));" +
                "  }" +
                "}";
            engine.executeScript(script);
        }
    }

    /**
     * Booleans and numbers become JavaScript literals and null becomes null; anything else becomes
     * a single-quoted string. Backslashes are escaped first so the escapes added later aren't
     * doubled. Example: it's becomes 'it\'s'.
     */
    private static String toJsValue(Object value) {
        if(value == null)
            return "null";
        if(value instanceof Boolean || value instanceof Number)
            return value.toString();
        return "'" + value.toString()
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r") + "'";
    }

    /**
     * Runs one task on the FX thread and waits for it. The result and exception fields are written
     * on the FX thread and read only after the latch opens, and the latch makes those writes
     * visible to the waiting thread.
     */
    private static class FXWorker<V> {
        private Exception ex;
        private V ret;
        private CountDownLatch workerLatch;

        public V invokeAndWait(Callable<V> callable) throws Exception {
            workerLatch = new CountDownLatch(1);
            ex = null;
            Platform.runLater(() -> {
                try {
                    ret = callable.call();
                } catch(Exception ex) {
                    this.ex = ex;
                } finally {
                    // Counting down in finally releases the waiting caller even when the task
                    // throws.
                    workerLatch.countDown();
                }
            });

            try {
                workerLatch.await();
            } catch (InterruptedException ex) {
                // An interrupted wait stops waiting, but the task may still run later on the FX
                // thread.
                throw new RuntimeException(ex);
            }

            if(ex != null)
                throw ex;

            return ret;
        }
    }
}
