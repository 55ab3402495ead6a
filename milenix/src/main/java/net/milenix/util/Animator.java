/*
 * Runs frame-based animations on one background thread: playFor queues a Control, and a single
 * looping job ticks every registered Control about every 16 ms. The job is started only when none
 * is running, and it ends itself once no controls remain. On each tick the job hands the Control
 * to its callback, then moves currentTime forward or backward, counts down cycles and handles
 * auto-reverse. It drops the control when it is finished, aborted or its callback throws. The
 * caller and the callback share state through the Control that playFor returns.
 */
package net.milenix.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import se.dradedex.util.NamedThreadFactory;

public class Animator {
    private List<Control> animations = new ArrayList<>();
    private List<Control> pendingAnimations = new ArrayList<>();
    /**
     * 1000 / 60 is integer division, so a tick is 16 ms and currentTime moves in steps of 16.
     */
    private final static int TIME_DELAY = 1000 / 60;
    private final ExecutorService executorService = Executors.newSingleThreadExecutor(new NamedThreadFactory("Animator"));
    private Future job;

    private Animator() {
    }

    private static Animator instance;

    public static Animator getInstance() {
        if (instance == null)
            instance = new Animator();
        return instance;
    }

    public synchronized Control playFor(int totalDuration, Consumer<Control> animation) {
        Control ctrl = new Control(totalDuration, animation);
        // New controls go to pendingAnimations under the lock; the job moves them into animations
        // at the start of its next tick, so only the job thread iterates animations.
        pendingAnimations.add(ctrl);
        // A job is submitted only when none exists or the previous one has finished; the job
        // clears job and exits under the same lock, so a playFor arriving after that starts a
        // fresh job.
        if (job == null || job.isDone()) {
            job = executorService.submit(() -> {
                while (true) {
                    synchronized (this) {
                        if (pendingAnimations.isEmpty() && animations.isEmpty()) {
                            job = null;
                            break;
                        }
                    }
                    if (!pendingAnimations.isEmpty()) {
                        synchronized (this) {
                            animations.addAll(pendingAnimations);
                            pendingAnimations.clear();
                        }
                    }
                    Iterator<Control> it = animations.iterator();
                    while (it.hasNext()) {
                        try {
                            Control c = it.next();
                            if (c.isAborted())
                                it.remove();
                            else {
                                c.animation.accept(c);
                                // With totalDuration 50 and default settings the callback sees 0,
                                // 16, 32, 48 and 50, and then the control is removed here and
                                // onDone runs. With auto-reverse it continues 34, 18, 2, 0 and
                                // ends at 0. A cycleCount below 1 never equals 1, so such a
                                // control keeps repeating until aborted.
                                if (((c.currentTime == c.totalDuration && !c.autoReverse) || (c.currentTime == 0 && c.reversing)) && c.cycleCount == 1) {
                                    it.remove();
                                    try {
                                        if (c.onDone != null) c.onDone.run();
                                    } catch (Throwable t) {
                                        t.printStackTrace(System.err);
                                    }
                                } else {
                                    // At the end, a forward-only cycle uses up one count and
                                    // restarts from 0, while auto-reverse turns around instead;
                                    // reaching 0 while reversing uses up one count and turns
                                    // forward again.
                                    if (c.currentTime == c.totalDuration) {
                                        if (c.autoReverse)
                                            c.reversing = true;
                                        else {
                                            c.cycleCount--;
                                            c.currentTime = 0;
                                        }
                                    } else if (c.currentTime == 0 && c.reversing) {
                                        c.cycleCount--;
                                        c.reversing = false;
                                    }
                                    c.currentTime += c.reversing ? -TIME_DELAY : TIME_DELAY;
                                    // Clamping makes the last step land exactly on totalDuration
                                    // or 0, which the equality checks above depend on; without it
                                    // 48 + 16 would give 64 and the end would be missed.
                                    if (c.currentTime > c.totalDuration) c.currentTime = c.totalDuration;
                                    if (c.currentTime < 0) c.currentTime = 0;
                                }
                            }
                        } catch (Throwable t) {
                            // A callback that throws is logged and its control dropped without
                            // running onDone.
                            t.printStackTrace(System.err);
                            it.remove();
                        }
                    }
                    try {
                        Thread.sleep(TIME_DELAY);
                    } catch (InterruptedException e) {
                    }
                }
            });
        }
        return ctrl;
    }

    public static class Control {
        private int currentTime;
        private int totalDuration;
        private int cycleCount = 1;
        private boolean autoReverse;
        private boolean reversing;
        private boolean aborted;
        private Consumer<Control> animation;
        private Runnable onDone;

        public Control(int totalDuration, Consumer<Control> animation) {
            this.totalDuration = totalDuration;
            this.animation = animation;
        }

        public int getCycleCount() {
            return cycleCount;
        }

        public Control setCycleCount(int cycleCount) {
            this.cycleCount = cycleCount;
            return this;
        }

        public boolean isAutoReverse() {
            return autoReverse;
        }

        public Control setAutoReverse(boolean autoReverse) {
            this.autoReverse = autoReverse;
            return this;
        }

        public boolean isReversing() {
            return reversing;
        }

        public Control setReversing(boolean reversing) {
            this.reversing = reversing;
            return this;
        }

        public int getCurrentTime() {
            return currentTime;
        }

        public int getTotalDuration() {
            return totalDuration;
        }

        /**
         * For currentTime 32 of 50 this gives 0.64; a totalDuration of 0 gives NaN at time 0.
         */
        public float getCurrentTimeNormalized() {
            return (float) currentTime / (float) totalDuration;
        }

        public boolean isAborted() {
            return aborted;
        }

        public void abort() {
            aborted = true;
        }

        public void onDone(Runnable onDone) {
            this.onDone = onDone;
        }
    }
}
