package com.telvofen.common.login.Common;

/**
 * Mutable holder, so a value can be handed on before it is set or after it is replaced.
 */
public class SimpleReference<T> {
    private T value;

    /**
     * Null until set is first called.
     */
    public T get() {
        return value;
    }

    /**
     * Not synchronized; share it across threads only with outside locking.
     */
    public void set(T value) {
        this.value = value;
    }
}
