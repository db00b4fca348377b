// Stand-in for the plugin host's API: a feature that a drive entry may have.
package com.inet.drive.api.feature;

public interface DriveFeature {
}
