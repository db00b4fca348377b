// Stand-in for the plugin host's API: the meta data of an entry.
package com.inet.drive.api.feature;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;

public interface MetaData extends DriveFeature {

    MetaKey<String> NAME = new MetaKey<>( "NAME" );

    MetaKey<String> PATH = new MetaKey<>( "PATH" );

    MetaKey<String> ID = new MetaKey<>( "ID" );

    MetaKey<String> PARENT_ID = new MetaKey<>( "PARENT_ID" );

    MetaKey<Long> MODIFIED = new MetaKey<>( "MODIFIED" );

    MetaKey<Long> SIZE = new MetaKey<>( "SIZE" );

    MetaKey<String> FILETYPE = new MetaKey<>( "FILETYPE" );

    boolean exists();

    DriveEntry getParent();

    <T> void setMetaData( MetaKey<T> key, T value ) throws DriveEntry.UnmodifiableEntryException, DriveOperationConflictException;

    <T> T getMetaData( MetaKey<T> key );

    <T extends DriveFeature> T getFeature( Class<T> feature );
}
