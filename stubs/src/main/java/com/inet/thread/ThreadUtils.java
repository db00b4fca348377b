// Stand-in for the plugin host's API: one reentrant lock per equal key.
package com.inet.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadUtils {

    private static class KeyLock {

        private final ReentrantLock lock = new ReentrantLock();

        private int users;
    }

    private static final Map<Object, KeyLock> LOCKS = new HashMap<>();

    /**
     * Waits for and takes the lock of the key. Equal keys share one lock.
     * @param key the key
     * @return the held lock; close it to release it
     */
    public static ServerLock getLock( Object key ) {
        KeyLock keyLock;
        synchronized( LOCKS ) {
            keyLock = LOCKS.computeIfAbsent( key, k -> new KeyLock() );
            keyLock.users++;
        }
        keyLock.lock.lock();
        return new ServerLock( () -> {
            keyLock.lock.unlock();
            synchronized( LOCKS ) {
                if( --keyLock.users == 0 ) {
                    LOCKS.remove( key );
                }
            }
        } );
    }
}
