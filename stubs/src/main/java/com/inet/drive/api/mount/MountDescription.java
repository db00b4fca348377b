// Stand-in for the plugin host's API: a mount: its id, its provider and configuration, and its root
// entry at a drive path such as "/ftp/".
package com.inet.drive.api.mount;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.id.GUID;

import java.util.Map;

public class MountDescription {

    private final GUID id = GUID.generateNew();

    private final MountProvider<?> provider;

    private final Map<String, String> providerConfig;

    private final DriveEntry root;

    /**
     * @param rootPath the drive path of the mount root, ending with "/"
     * @param provider the provider of the mount's entries
     * @param providerConfig the provider's settings
     */
    public MountDescription( String rootPath, MountProvider<?> provider, Map<String, String> providerConfig ) {
        this.provider = provider;
        this.providerConfig = providerConfig;
        this.root = new RootEntry( rootPath );
    }

    public GUID getID() {
        return id;
    }

    public MountProvider<?> getProvider() {
        return provider;
    }

    public Map<String, String> getProviderConfig() {
        return providerConfig;
    }

    public DriveEntry getRoot() {
        return root;
    }

    /**
     * The mount root as the drive shows it; its features are those of the provider's root entry.
     */
    private class RootEntry implements DriveEntry {

        private final String path;

        private RootEntry( String path ) {
            this.path = path;
        }

        private DriveEntry providerRoot() {
            return provider.resolve( null, MountDescription.this, "", "/" );
        }

        @Override
        public String getName() {
            return path.substring( path.lastIndexOf( '/', path.length() - 2 ) + 1, path.length() - 1 );
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getID() {
            return MountUtils.getIDForPath( path );
        }

        @Override
        public long getLastModified() {
            return providerRoot().getLastModified();
        }

        @Override
        public boolean exists() {
            return true;
        }

        @Override
        public boolean hasFeature( Class<? extends DriveFeature> type ) {
            return providerRoot().hasFeature( type );
        }

        @Override
        public <T extends DriveFeature> T getFeature( Class<T> type ) {
            return providerRoot().getFeature( type );
        }

        @Override
        public DriveEntry getParent() {
            return null;
        }

        @Override
        public void delete( OperationProgressListener listener ) {
            throw new UnsupportedOperationException( "A mount root is not deleted" );
        }
    }
}
