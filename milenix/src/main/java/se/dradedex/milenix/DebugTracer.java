/*
 * Tracer that prints each call as one line on standard output, made of the location followed by
 * comma-separated arguments, and then prints any throwable's stack trace to standard error.
 */
package se.dradedex.milenix;

/**
 * For some debugging and development, this can be used.
 *
 */
public class DebugTracer extends Tracer {

    @Override
    public void trace(String where, Throwable t, String... args) {
        log(where, t, args);
    }

    @Override
    public void trace(String where, String... args) {
        log(where, null, args);
    }

    @Override
    public void trace(String where) {
        log(where, null, null);
    }
    
    /**
     * The one-argument trace passes null args, which prints only the location; the empty println
     * ends the line.
     */
    private void log(String where, Throwable t, String[] args) {
        System.out.print("DebugTracer: " + where);
        if (args != null) {
            for (String a: args) {
                System.out.print(", " + a);
            }
        }
        System.out.println("");
        if (t != null)
            t.printStackTrace(System.err);
    }
}
