// Stand-in for the platform's metadata cache.
package kd.bos.entity;

import kd.bos.host.Metadata;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.entity(entity);
    }
}
