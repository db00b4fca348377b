// Stand-in for the plugin host's API: a held lock, released by close().
package com.inet.thread;

public class ServerLock implements AutoCloseable {

    private final Runnable release;

    ServerLock( Runnable release ) {
        this.release = release;
    }

    @Override
    public void close() {
        release.run();
    }
}
