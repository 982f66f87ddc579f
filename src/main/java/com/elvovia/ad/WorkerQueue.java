/*
 * Wraps a fixed pool of daemon threads with a pause flag guarded by the queue's own monitor. Each
 * posted task first waits on that monitor while paused, and resume clears the flag and wakes every
 * waiter. Pausing holds back only tasks that have not yet reached the check; tasks already running
 * finish.
 */
package com.elvovia.ad;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs posted tasks on its own threads; while paused, tasks wait before they start.
 */
final class WorkerQueue implements TaskQueue {
    private final ExecutorService executor;
    private boolean paused = false;

    WorkerQueue(int threads) {
        executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                // Daemon threads do not keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Override
    public void post(final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (WorkerQueue.this) {
                    // A loop rather than an if, so a wake-up that finds the queue still paused
                    // waits again.
                    while (paused) {
                        try {
                            WorkerQueue.this.wait();
                        } catch (InterruptedException e) {
                            // An interrupt while waiting drops the task without running it.
                            return;
                        }
                    }
                }
                // The task runs outside the lock, so it does not block pause or resume. A waiting
                // task holds its pool thread, though, so with n threads at most n tasks wait while
                // the rest stay queued.
                task.run();
            }
        });
    }

    @Override
    public synchronized void pause() {
        paused = true;
    }

    @Override
    public synchronized void resume() {
        paused = false;
        notifyAll();
    }
}
