/*
 * Holds each module's Twitter settings keyed by guid; looking up an unknown guid returns null.
 */
package com.appyet.context;

import com.appyet.metadata.MetadataModuleTwitter;

import java.util.HashMap;
import java.util.Map;

public class MetadataManager {
    public final Map<String, MetadataModuleTwitter> metadata = new HashMap<>();

    public MetadataModuleTwitter getMetadataByGuid(String guid) {
        return metadata.get(guid);
    }
}
