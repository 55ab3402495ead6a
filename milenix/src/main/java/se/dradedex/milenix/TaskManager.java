/*
 * Runs background tasks one at a time on a single named worker thread, and keeps a list of the
 * tasks that are queued or running so that callers can look them up per album project. Every task
 * must go through submit, which links the task to its manager and future before it can run. The
 * task's call method brackets doInBackground with work-started and work-done notices to the
 * project and the progress spinner, and reports failures. Its finally block then removes the task
 * from the shared list, runs done on the worker thread and posts onDone to the Swing event thread.
 */
package se.dradedex.milenix;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.dradedex.util.NamedThreadFactory;

class TaskManager<T extends TaskManager.BackgroundTask> {
    /**
     * Base class for work that submit schedules; tm and future stay null until the task has been
     * submitted.
     */
    public static abstract class BackgroundTask implements Callable {
        protected Runnable onDone;
        protected Consumer<Throwable> onError;
        protected Future future;
        protected TaskManager tm;
        protected final AlbumProject ap;
        private String name = "Unnamed";
        private boolean running;
        private boolean cancelled;
        
        public BackgroundTask(AlbumProject ap) {
            this.ap = ap;
        }
        
        public void onDone(Runnable c) {
            onDone = c;
        }
        
        public void onError(Consumer<Throwable> c) {
            onError = c;
        }

        /**
         * Uses cancel(true), so a task that is already running gets its worker thread interrupted;
         * unlike cancel, it leaves the cancelled flag and the manager's list alone.
         */
        public void abort() {
            if(future != null) {
                future.cancel(true);
            }
        }

        /**
         * Uses cancel(false), which does not interrupt. If the future accepts the cancel, or the
         * task has no future yet, it sets the flag and drops the task from the manager's list; a
         * refused cancel returns false unless an earlier cancel succeeded.
         */
        public boolean cancel() {
            boolean ok = true;
            if(future != null) {
                ok = future.cancel(false);
            }
            if(ok) {
                cancelled = true;
                if(tm != null) { 
                    synchronized(tm.tasks) {
                        tm.tasks.remove(this);
                    }
                }                
            }
            return cancelled;
        }
        
        // Will be true if the task has been cancelled before ever running
        public boolean isCancelled() {
            return cancelled;
        }
        
        /**
         * Blocks until the task finishes, then returns the exception that doInBackground threw, or
         * null on success.
         */
        public Throwable getLastError() {
            try {
                future.get();
                return null;
            } catch(ExecutionException ex) {
                return ex.getCause();
            }
            catch(InterruptedException ex) {
                return ex;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isAborted() {
            // isCancelled is checked first, so getLastError is only reached for futures that were
            // not cancelled.
            return future.isCancelled() || getLastError() instanceof OperationAbortedException;
        }

        // Return true if the task ran to completion, without being cancelled
        // before being run, without being stopped due to an exception, and 
        // without being aborted while running
        public boolean completedNormally() {
            // Blocks until the task finishes; any cancellation, interruption or thrown exception
            // counts as not completed.
            try { 
                future.get();
            }
            catch(CancellationException | InterruptedException | ExecutionException ex) {
                return false;
            }
            return future.isDone() && !future.isCancelled();
        }
                
        @Override
        public Object call() throws Exception {
            try {
                // The flag is set before the notifications, so getQueuedTasks stops listing this
                // task as soon as it starts.
                running = true;
                ap.workStarted();
                MileNixContext.getInstance().getFrame().progressSpinner.workStarted();
                return doInBackground();
            }
            catch(OperationAbortedException ex) {
                // Log aborted tasks as a special case, since there might be many..
                System.out.println(Msg.get("ui.taskAborted", getName()));
                MileNixContext.getInstance().getFrame().statusBar.setText(Msg.get("ui.taskAborted", getName()));
                if(ex.getMessage() != null) {
                    JOptionPane.showMessageDialog(MileNixContext.getInstance().getFrame(), ex.getMessage(), Msg.get("ui.operationAborted"), JOptionPane.ERROR_MESSAGE);
                }
                // Rethrowing stores the failure in the future, which is how getLastError and
                // isAborted see it later.
                throw ex; // Rethrow                   
            }            
            catch(Throwable ex) {
                System.out.println("\n***** Error processing " + getName() + ": *****");
                if(ex instanceof RuntimeException) ex.printStackTrace(System.err);
                else System.out.println(ex);
                if(onError != null) {
                    // The error handler is posted to the Swing event thread, so callers may touch
                    // UI components in it.
                    SwingUtilities.invokeLater(() -> { onError.accept(ex); });
                }
                throw ex;
            }
            finally {
                MileNixContext.getInstance().getFrame().progressSpinner.workDone();
                ap.workDone();
                // This needs tm, which only submit sets; the lock matches the one that submit and
                // the query methods take.
                synchronized(tm.tasks) {
                    tm.tasks.remove(this);
                }
                running = false;
                // done runs on the worker thread, while onDone is queued to the event thread
                // afterwards.
                done();
                if(onDone != null) {
                    SwingUtilities.invokeLater(onDone);
                }
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        protected abstract Object doInBackground() throws Exception;
        
        protected void done() {
            // Empty default implementation, override if needed
        }        
    }
    
    /**
     * Holds tasks from submission until they finish or are cancelled; all access is guarded by
     * this list's own monitor.
     */
    private final LinkedList<T> tasks = new LinkedList<>();
    private final ExecutorService executor;
    
    public TaskManager(String name) {
        // With one thread, tasks run strictly in submission order, and at most one runs at a time.
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(name));
    }

    // All tasks must be submitted using this method
    public boolean submit(T task) {
        // The manager must be set before executor.submit, because the task's finally block uses
        // it.
        task.tm = this;
        // Submitting and adding inside one lock means a fast task's finally block cannot remove it
        // before it has been added.
        synchronized(tasks) {
            task.future = executor.submit(task);
            tasks.add(task);
        }
        return true;
    }

    public Stream<T> getTasks(AlbumProject ap) {
        synchronized(tasks) {
            // Copying under the lock gives the stream a snapshot, so reading it later is
            // unaffected by tasks that are added or removed at the same time.
            return new LinkedList<>(tasks).stream().filter(t -> { return t.ap.equals(ap); });
        }
    }
    
    public Stream<T> getQueuedTasks(AlbumProject ap) {
        synchronized(tasks) {
            // With the single worker, this drops at most one task, the one now running.
            return getTasks(ap).filter(t -> { return !t.isRunning(); });
        }
    }
    
    public Stream<T> getTasks(AlbumProject ap, Class<T> type) {
        synchronized(tasks) {
            return new LinkedList<>(tasks).stream().filter(t -> { return t.ap.equals(ap) && type.isInstance(t); });
        }
    }
}
