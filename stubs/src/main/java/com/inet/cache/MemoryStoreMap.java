// Stand-in for the plugin host's API: a map whose entries expire after a timeout, telling the timeout
// listeners of each expired entry.
package com.inet.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MemoryStoreMap<K, V> {

    /**
     * Told of an entry that expired.
     */
    public interface TimeoutListener<K, V> {

        void timeout( K key, V value );
    }

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor( r -> {
        Thread thread = new Thread( r, "MemoryStoreMap timeout" );
        thread.setDaemon( true );
        return thread;
    } );

    private class Entry {

        private final V value;

        private volatile long expires;

        private Entry( V value ) {
            this.value = value;
            touch();
        }

        private void touch() {
            expires = System.currentTimeMillis() + timeoutMillis;
        }
    }

    private final long timeoutMillis;

    private final boolean resetOnAccess;

    private final Map<K, Entry> entries = new ConcurrentHashMap<>();

    private final List<TimeoutListener<K, V>> listeners = new ArrayList<>();

    /**
     * @param timeoutSeconds how long an entry lives
     * @param resetOnAccess whether reading an entry starts its timeout anew
     */
    public MemoryStoreMap( int timeoutSeconds, boolean resetOnAccess ) {
        this.timeoutMillis = TimeUnit.SECONDS.toMillis( timeoutSeconds );
        this.resetOnAccess = resetOnAccess;
    }

    public void addTimeoutListener( TimeoutListener<K, V> listener ) {
        listeners.add( listener );
    }

    public V get( K key ) {
        Entry entry = entries.get( key );
        if( entry == null ) {
            return null;
        }
        if( resetOnAccess ) {
            entry.touch();
        }
        return entry.value;
    }

    public void put( K key, V value ) {
        Entry entry = new Entry( value );
        entries.put( key, entry );
        schedule( key, entry, timeoutMillis );
    }

    public V remove( K key ) {
        Entry entry = entries.remove( key );
        return entry == null ? null : entry.value;
    }

    public void clear() {
        entries.clear();
    }

    public Set<K> keySet() {
        return entries.keySet();
    }

    private void schedule( K key, Entry entry, long delay ) {
        TIMER.schedule( () -> {
            long left = entry.expires - System.currentTimeMillis();
            if( left > 0 ) {
                schedule( key, entry, left );
            } else if( entries.remove( key, entry ) ) {
                listeners.forEach( listener -> listener.timeout( key, entry.value ) );
            }
        }, delay, TimeUnit.MILLISECONDS );
    }
}
