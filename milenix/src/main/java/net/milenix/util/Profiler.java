package net.milenix.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import se.dradedex.util.Stopwatch;
import se.dradedex.util.StringUtil;

/**
 * This class coordinates creation of sample points.
 * 
 * To use: Profiler.profile() in a try-with-resources or just call .stop() before returning or
 * throwing an exception.
 */
public final class Profiler {
	/**
	 * Lazily created without synchronization.
	 */
	private static Profiler instance;

    /**
     * Information about a sample point
     */
    public final static class Sample implements AutoCloseable {
        /**
         * Description of this sample point
         */
        private final String what;

        /**
         * Total calls for this sample point
         */
        private final AtomicInteger calls = new AtomicInteger();

        /**
         * Total time spent
         */
        private final Stopwatch time = new Stopwatch();

        /**
         * Current number of calls on stack
         */
        private final AtomicInteger currentCalls = new AtomicInteger();

        /**
         * Null unless tracing was enabled through forSample before the first measure call for this
         * name.
         */
        private Map<String, AtomicInteger> callStacks;

        public Sample(String what) {
            this.what = what;
        }

        /**
         * Starts measuring for this metrics. If this is a recursive call,
         * the additional calls are not measured.
         */
        public void start() {
            // Only the outermost call starts the stopwatch, so recursion is not counted twice.
            if (currentCalls.incrementAndGet() == 1) {
                time.start();
            }
            calls.incrementAndGet();
            if (callStacks != null) {
                String cs = getCallStack();
            	AtomicInteger counter;
            	// The lookup and putIfAbsent are both locked, so two threads meeting a new stack
            	// share one counter.
            	synchronized(this) {
					counter = callStacks.get(cs);
					if(counter == null) {
						counter = new AtomicInteger(0);
					}
					callStacks.putIfAbsent(cs, counter);
            	}
				counter.incrementAndGet();
            }
        }

        /**
         * Stops measuring for this metrics.
         */
        public void stop() {
            if (currentCalls.decrementAndGet() == 0) {
                time.stop();
            }
        }

        @Override
        public String toString() {
            long lines = what.chars().filter(ch -> ch == '\n').count();
            String s = StringUtil.limit(what, 50);
            if (lines > 1) {
                s += " (" + (lines + 1) + " lines)";
            }
            // Example: a three-line description gets the suffix " (3 lines)" after the text
            // limited to 50 characters.
            return String.format("%50s: %11s%12s", s, calls + " calls", time);
        }

        /**
         * Skips profiler frames, then keeps caller frames until the first JDK frame from java.base
         * or java.desktop.
         */
        private String getCallStack() {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            StringBuilder buf = new StringBuilder();
            int i;
            // Starts at 1 to skip the getStackTrace frame itself.
            for (i = 1; i < elements.length; i++) {
                StackTraceElement e = elements[i];
                if (!e.getClassName().startsWith(Profiler.class.getName())) {
                    break;
                }
            }
            for (; i < elements.length; i++) {
                StackTraceElement e = elements[i];
                String module = e.getModuleName();
                if ("java.base".equals(module) || "java.desktop".equals(module)) {
                    break;
                }
                buf.append(e.toString()).append("\n");
            }
            // Marks that the stack went on past the cut-off.
            if (i < elements.length - 1) {
                buf.append("...\n");
            }
            return buf.toString();
        }

        public String getCallStacks() {
            if (callStacks == null) {
                return "Call tracing deactivated. Use Profiler.forSample(\"" + what + "\").setTraceCalls(true) to activate";
            }
            StringBuilder buf = new StringBuilder();
            buf.append("\nCall stacks for ").append(what).append(":\n");
            for (Map.Entry<String, AtomicInteger> e : callStacks.entrySet()) {
                buf.append(e.getValue()).append(" calls:\n");
                buf.append(e.getKey());
                buf.append("\n");
            }
            return buf.toString();
        }

        @Override
        public void close() {
            stop();
        }
    }

    public static class SampleSettings {
        private boolean traceCalls;

        public boolean isTraceCalls() {
            return traceCalls;
        }

        public void setTraceCalls(boolean traceCalls) {
            this.traceCalls = traceCalls;
        }
    }

    private final Map<String, Sample> map = Collections.synchronizedMap(new HashMap<>());

    private final Map<String, SampleSettings> settingsMap = new HashMap<>();

    /**
     * Call this to measure a block of code. Remember to do Sample.close() when finished.
     *
     * @param what Description of the code being measured
     * @return Sample
     */
    public Sample measure(String what) {
        // Checks once, then again inside the map lock so two threads cannot both create the
        // sample.
        Sample smp = map.get(what);
        if (smp == null) {
            synchronized(map) {
                smp = map.get(what);
                if (smp == null) {
                    smp = new Sample(what);
                    SampleSettings settings = settingsMap.get(what);
                    if (settings != null && settings.traceCalls) {
                        smp.callStacks = new HashMap<>();
                    }
                    map.put(what, smp);
                }
            }
        }
        smp.start();
        return smp;
    }

    public void reset() {
        map.clear();
    }

    public void resetSettings() {
        settingsMap.clear();
    }

    public Sample getSample(String what) {
        return map.get(what);
    }

    /**
     * Use this before measuring to set sampling settings for a specific metrics
     * @param what
     * @return
     */
    public SampleSettings forSample(String what) {
        SampleSettings ss = settingsMap.get(what);
        if (ss == null) {
            ss = new SampleSettings();
            settingsMap.put(what, ss);
        }
        return ss;
    }

    public static Profiler getInstance() {
        if (instance == null) {
            instance = new Profiler();
        }
        return instance;
    }

    public static Sample profile(String what) {
        return getInstance().measure(what);
    }

    public static Sample profile() {
        // Index 2 skips getStackTrace and profile() itself, leaving the caller.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        String className = caller.getClassName();
        int dotIndex = className.lastIndexOf('.');
        if (dotIndex >= 0) {
            className = className.substring(dotIndex + 1);
        }
        return getInstance().measure(className + "." + caller.getMethodName());
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        // Sorts by time, longest first; the int cast of the millisecond difference can overflow
        // for gaps above about 24 days.
        map.values().stream().sorted((a, b) -> (int) (b.time.getMillis() - a.time.getMillis())).forEach(m -> sb.append(m).append("\n"));
        // Synthetic sample for the totals line; it is never started.
        Sample total = new Sample("Total");
        total.calls.set(map.values().stream().mapToInt(m -> m.calls.get()).sum());
        total.time.setMillis(map.values().stream().mapToLong(m -> m.time.getMillis()).sum());
        sb.append(total).append("\n");
        return sb.toString();
    }

}
