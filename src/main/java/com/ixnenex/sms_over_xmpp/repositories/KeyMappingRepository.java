/*
 * Contract for storing KeyMapping records, with a SQLiteRepository as the shared Instance. Unlike
 * the Future-based repositories, its calls return their results directly.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.models.KeyMapping;
import com.ixnenex.sms_over_xmpp.repositories.sqlite.SQLiteRepository;

import java.util.List;

public interface KeyMappingRepository {
    KeyMappingRepository Instance = new SQLiteRepository();

    void saveMapping(KeyMapping keyMapping);
    /**
     * Lookup takes the object id and the mapping type together.
     */
    KeyMapping getKeyMapping(String objectId, int mappingType);
    List<KeyMapping> getAllKeyMappings();
    Boolean keyMappingExists(KeyMapping keyMapping);
    void clearKeyMappings();
}
