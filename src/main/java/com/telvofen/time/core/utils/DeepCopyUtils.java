package com.telvofen.time.core.utils;

import com.telvofen.common.login.Utils.StreamUtils;

import java.io.IOException;

/**
 * Copies a Serializable object graph by writing it out and reading it back.
 */
public final class DeepCopyUtils {

    private DeepCopyUtils() {
    }

    /**
     * Every object in the graph must be Serializable. Otherwise the IOException is rethrown as
     * IllegalStateException.
     */
    public static Object copy(Object object) {
        try {
            return StreamUtils.deserialize(StreamUtils.serialize(object));
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy " + object, e);
        }
    }
}
