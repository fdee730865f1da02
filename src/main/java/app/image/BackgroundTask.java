/*
 * Runs a subclass's doInBackground on a shared fixed thread pool and hands its return value to
 * onPostExecute on the main thread. execute(Object...) moves the task from PENDING to RUNNING and
 * submits a FutureTask that wraps a TaskWorker. The worker calls doInBackground and posts the
 * result through a lazily created handler bound to the main looper. That handler calls
 * onPostExecute unless cancelled is set, then marks the task FINISHED. The static
 * execute(Runnable) and SerialExecutor feed the same default pool, the latter one runnable at a
 * time.
 */
package app.image;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on a pool and delivers the result to onPostExecute on the main thread. Each
 * instance can run only once.
 */
public abstract class BackgroundTask {

    /**
     * Names pool threads with a counter starting at 1, giving "_AsyncTask #1", "_AsyncTask #2" and
     * so on; the AtomicInteger keeps the numbers distinct when threads are created concurrently.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {

        private final AtomicInteger threadCount = new AtomicInteger(1);

        public final Thread newThread(Runnable runnable) {
            return new Thread(runnable, (new StringBuilder("_AsyncTask #")).append(threadCount.getAndIncrement()).toString());
        }
    };

    public static final ExecutorService THREAD_POOL;
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();
    /**
     * Read by both execute methods and by SerialExecutor; volatile makes each read see the latest
     * write from any thread.
     */
    private static volatile ExecutorService sDefaultExecutor;
    private static MainHandler sHandler;
    /**
     * Written by execute on the caller's thread and set to FINISHED by MainHandler on the main
     * thread; volatile makes those writes visible across threads.
     */
    private volatile int status;
    private final AtomicBoolean cancelled;
    private final AtomicBoolean taskInvoked;
    private final TaskWorker worker;
    private final FutureTask future;

    static {
        // Pool size is twice the CPU count clamped to 4..16: 1 CPU gives 4 threads, 4 CPUs give 8,
        // 12 CPUs give 16.
        THREAD_POOL = Executors.newFixedThreadPool(Math.min(16, Math.max(4, DeviceInfo.getInstance().getCpuCount() * 2)), THREAD_FACTORY);
        sDefaultExecutor = THREAD_POOL;
    }

    public BackgroundTask() {
        status = Status.PENDING;
        cancelled = new AtomicBoolean();
        taskInvoked = new AtomicBoolean();
        worker = new TaskWorker() {

            public final Object call() {
                // Set before doInBackground runs so done() can tell whether the worker already
                // posted a result; done() posts only when the worker never ran, so one run yields
                // one result message.
                taskInvoked.set(true);
                // 10 is Android's background thread priority, so pool work yields to the UI
                // thread.
                android.os.Process.setThreadPriority(10);
                return postResult(doInBackground());
            }
        };
        future = new FutureTask(worker) {

            protected final void done() {
                try {
                    // For a future cancelled before it ran, get() throws CancellationException
                    // rather than returning.
                    Object result = get();
                    if (!taskInvoked.get())
                        postResult(result);
                } catch (InterruptedException interruptedexception) {
                } catch (ExecutionException executionexception) {
                    // An exception from doInBackground is rethrown on the pool thread and is not
                    // delivered to the main thread.
                    throw new RuntimeException("An error occurred while executing doInBackground()", executionexception.getCause());
                } catch (CancellationException cancellationexception) {
                    // Cancelled before the worker started: null is posted so MainHandler still
                    // moves the task to FINISHED.
                    if (!taskInvoked.get())
                        postResult(null);
                }
            }
        };
    }

    public static void execute(Runnable runnable) {
        sDefaultExecutor.execute(runnable);
    }

    protected abstract Object doInBackground();

    private Object postResult(Object obj) {
        // what 1 is the result code MainHandler matches; the task travels with the value so the
        // handler can call back into the right instance.
        getHandler().obtainMessage(1, new TaskResult(this, new Object[]{
                obj
        })).sendToTarget();
        // Returning the value also makes it the future's result, which done() reads through get().
        return obj;
    }

    protected void onPostExecute(Object obj) {
    }

    protected static void onProgressUpdate() {
    }

    private static Handler getHandler() {
        // Lazy creation under the class lock, so concurrent first callers share one handler.
        synchronized (BackgroundTask.class) {
            if (sHandler == null)
                sHandler = new MainHandler();
            return sHandler;
        }
    }

    public final BackgroundTask execute(Object... params) {
        Executor executor = BackgroundTask.sDefaultExecutor;
        // Only PENDING may start; a second call throws whether the task is running or finished, so
        // each instance runs once.
        if (status != Status.PENDING)
            if (status == Status.RUNNING)
                throw new IllegalStateException("Cannot execute task: the task is already running.");
            else if (status == Status.FINISHED)
                throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
        status = Status.RUNNING;
        worker.params = params;
        executor.execute(future);
        return this;
    }

    // Task states as int constants.
    public static final class Status {

        public static final int PENDING;
        public static final int RUNNING;
        public static final int FINISHED;
        /**
         * The constants are assigned inside the array initializer, so VALUES holds 1, 2, 3 in
         * declaration order.
         */
        private static final int VALUES[] = {
                PENDING = 1, RUNNING = 2, FINISHED = 3
        };

        public static int[] values() {
            // Returns a copy so callers cannot alter the shared array.
            return VALUES.clone();
        }

        protected Status() {
        }
    }

    // Runs the queued tasks one after another on the default executor.
    private static final class SerialExecutor implements Executor {

        final LinkedList tasks = new LinkedList();
        /**
         * The runnable currently handed to the pool; null when the queue has drained.
         */
        Runnable active;

        SerialExecutor() {
        }

        protected final synchronized void scheduleNext() {
            // poll returns null on an empty queue, which resets active to null so the next execute
            // call restarts the chain.
            if ((active = (Runnable) tasks.poll()) != null)
                BackgroundTask.sDefaultExecutor.execute(active);
        }

        public final synchronized void execute(Runnable runnable) {
            // The wrapper schedules the next runnable in finally, so the chain continues even when
            // a runnable throws; this keeps at most one queued runnable on the pool at a time.
            tasks.offer(new Runnable() {

                public final void run() {
                    try {
                        runnable.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts the chain only when idle; otherwise the running wrapper picks this entry up
            // when it finishes.
            if (active == null)
                scheduleNext();
        }
    }

    private static final class MainHandler extends Handler {

        public MainHandler() {
            // Bound to the main looper, so handleMessage runs on the main thread whichever thread
            // first creates the handler.
            super(Looper.getMainLooper());
        }

        public final void handleMessage(Message message) {
            TaskResult taskresult = (TaskResult) message.obj;
            switch (message.what) {
                case 1:
                    // A cancelled task skips onPostExecute but still reaches FINISHED.
                    if (!taskresult.task.cancelled.get())
                        taskresult.task.onPostExecute(taskresult.data[0]);
                    taskresult.task.status = Status.FINISHED;
                    break;

                case 2:
                    // what 2 calls only the static progress hook; the TaskResult is not used here.
                    BackgroundTask.onProgressUpdate();
                    break;

                default:
                    break;
            }
        }
    }

    private static abstract class TaskWorker implements Callable {

        Object params[];

        private TaskWorker() {
        }
    }

    private static final class TaskResult {

        final BackgroundTask task;
        final Object data[];

        TaskResult(BackgroundTask backgroundtask, Object aobj[]) {
            task = backgroundtask;
            data = aobj;
        }
    }
}
