// Stand-in for the host ERP platform: named in-process locks.
package com.meldaria.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class ResourceLock {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private ResourceLock() {
    }

    /** Waits until the named lock is free and takes it. */
    public static LockHandle getLock(String name) {
        ReentrantLock lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
        lock.lock();
        return new LockHandle(lock);
    }

    /** Releases the handle's lock; a handle already released is left as is. */
    public static void release(LockHandle handle) {
        if (!handle.released) {
            handle.released = true;
            handle.lock.unlock();
        }
    }

    public static final class LockHandle {
        private final ReentrantLock lock;
        private boolean released;

        private LockHandle(ReentrantLock lock) {
            this.lock = lock;
        }
    }
}
