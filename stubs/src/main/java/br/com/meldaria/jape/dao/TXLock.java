// Stand-in for the host ERP platform: named locks held by a thread until its transaction ends.
package br.com.meldaria.jape.dao;

import java.util.HashMap;
import java.util.Map;

public class TXLock {
    private static final TXLock SINGLETON = new TXLock();
    private final Map<String, Thread> owners = new HashMap<>();

    public static TXLock getSingleton() {
        return SINGLETON;
    }

    /** Waits until the lock is free. */
    public void lockResource(String name) {
        try {
            lockResource(name, true);
        } catch (LockNotAcquiredException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the lock; when another thread holds it, waits or (wait false) throws LockNotAcquiredException. */
    public synchronized void lockResource(String name, boolean wait) throws LockNotAcquiredException {
        Thread me = Thread.currentThread();
        while (owners.containsKey(name) && owners.get(name) != me) {
            if (!wait) {
                throw new LockNotAcquiredException("Resource locked by another transaction: " + name);
            }
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        owners.put(name, me);
    }

    /** Called by Database when this thread's transaction commits or rolls back. */
    synchronized void releaseAll() {
        Thread me = Thread.currentThread();
        if (owners.values().removeIf(t -> t == me)) {
            notifyAll();
        }
    }

    public static class LockNotAcquiredException extends Exception {
        public LockNotAcquiredException(String message) {
            super(message);
        }
    }
}
