/*
 * Runs queued Runnables on a small pool of worker threads held by one shared instance. enqueue
 * adds a task unless a runnable with the same string form is still queued or running, then
 * wakeWorker either starts a new Worker or notifies an idle one. Each Worker drains the queue and
 * clears each runnable's entry in queued after it runs. It then idles up to 30 seconds and exits
 * once a pass finds nothing to run. The queue object is the lock for queue, queued, pendingSignals
 * and threadCount.
 */
package com.quabetra.solitaire.data;

import com.quabetra.solitaire.Debugging;

import java.util.ArrayList;
import java.util.HashMap;

public class RunnableManager {

    /**
     * Created by getInstance on first use; the private constructor keeps other code from making
     * more.
     */
    private static RunnableManager g_runnableManager;

    class Task {

        public Runnable runnable;
        public Object payload;

        public Task(Runnable runnable, Object payload) {
            this.runnable = runnable;
            this.payload = payload;
        }

        @Override
        public String toString() {
            String s = runnable.toString();
            if (payload != null) {
                s += payload.toString();
            }
            return s;
        }
    }

    private final ArrayList queue = new ArrayList();
    /**
     * Keys are the runnable.toString() values of tasks queued or running; the stored value is
     * never read.
     */
    private final HashMap queued = new HashMap();
    // Number of worker threads currently idle and waiting on the queue
    private int pendingSignals = 0;
    /**
     * Workers started and not yet exited, capped at maxThreads.
     */
    private int threadCount = 0;
    private int maxThreads = 5;

    private RunnableManager() { }

    public static RunnableManager getInstance() {
        if (g_runnableManager == null) {
            g_runnableManager = new RunnableManager();
        }
        return g_runnableManager;
    }

    private Runnable dequeue() {
        Runnable runnable = null;

        synchronized (queue) {
            if (queue.size() > 0) {
                Object object = queue.remove(0);
                runnable = ((Task)object).runnable;
            }
        }

        return runnable;
    }

    /**
     * Called from enqueue while it holds the queue lock. A thread is started only when fewer than
     * maxThreads exist and no worker is idle. notify then wakes one waiting worker either way, so
     * with two idle workers no new thread is started.
     */
    private void wakeWorker() {
        if (threadCount < maxThreads && pendingSignals == 0) {
            threadCount++;
            Thread t = new Thread(new Worker());
            t.setName("runnable " + threadCount);
            t.start();
        }
        synchronized (queue) {
            queue.notify();
        }
    }

    public void execute(Runnable runnable) {
        enqueue(runnable, null);
    }

    public void enqueue(Runnable runnable, Object payLoad) {

        synchronized (queue) {
            boolean add = true;

            // Runnables are de-duplicated by their string form until they have run
            String id = runnable.toString();
            // A duplicate is dropped without notice, and the first task's payload is kept.
            if (queued.containsKey(id)) {
                add = false;
            } else {
                queued.put(id, true);
            }

            if (add) {
                Task task = new Task(runnable, payLoad);
                queue.add(task);
                wakeWorker();
            }
        }
    }

    class Worker implements Runnable {

        @Override
        public void run() {

            try {
                Debugging.logDebug("RunnableManager", "---------- mRunnableProc ENTER ---------------");

                while (true) {

                    // Counts this worker as busy again after a wait, keeping the count from going
                    // below zero.
                    synchronized (queue) {
                        if (pendingSignals > 0) {
                            pendingSignals--;
                        }
                    }

                    Runnable runnableToExecute;
                    boolean ranSomething = false;

                    while ((runnableToExecute = dequeue()) != null) {
                        try {
                            runnableToExecute.run();
                        } finally {
                            synchronized (queue) {
                                queued.remove(runnableToExecute.toString());
                            }
                        }
                        ranSomething = true;
                    }

                    // Nothing was dequeued after the last wait or timeout, so the worker exits.
                    if (ranSomething == false) {
                        break;
                    }

                    synchronized (queue) {
                        pendingSignals++;
                        if (queue.isEmpty()) {
                            // The wait is skipped if tasks arrived while the worker was draining.
                            queue.wait(30 * 1000);
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Debugging.logDebug("RunnableManager", "---------- mRunnableProc EXIT ---------------");
            synchronized (queue) {
                // Lowering the count lets wakeWorker start a replacement thread.
                threadCount--;
            }
        }
    }
}
