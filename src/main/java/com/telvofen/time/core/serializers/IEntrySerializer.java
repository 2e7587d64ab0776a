package com.telvofen.time.core.serializers;

import com.telvofen.time.core.exception.SerializationException;
import com.telvofen.time.core.model.entity.Entry;

import java.util.List;

/**
 * Turns entries into text; implementations report failures as SerializationException.
 */
public interface IEntrySerializer {

    /**
     * Serialize entries collection into string representation
     */
    String serialize(List<Entry> entries) throws SerializationException;

    /**
     * Serialize entry into string representation
     */
    String serialize(Entry entry) throws SerializationException;
}
