package com.elvovia.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs load tasks at once, one at a time for each key.
 */
final class AdCache {
    private final Map<String, Object> locks = new HashMap<>();

    void load(String key, Runnable task) {
        Object lock;
        synchronized (locks) {
            lock = locks.get(key);
            if (lock == null) {
                lock = new Object();
                locks.put(key, lock);
            }
        }
        synchronized (lock) {
            task.run();
        }
    }
}
