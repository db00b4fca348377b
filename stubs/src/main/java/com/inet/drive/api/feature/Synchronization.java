// Stand-in for the plugin host's API: brings an entry's cached state up to date.
package com.inet.drive.api.feature;

public interface Synchronization extends DriveFeature {

    long lastSynchronization();

    void synchronize();
}
