package com.elvovia.ad;

/**
 * Runs tasks in the background; while paused, tasks wait.
 */
interface TaskQueue {
    void post(Runnable task);

    void pause();

    void resume();
}
