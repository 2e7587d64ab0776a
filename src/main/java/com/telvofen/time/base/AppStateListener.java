/*
 * Declares three no-argument callbacks, onInit, postCreate and onResume, for implementers to
 * receive.
 */
package com.telvofen.time.base;

public interface AppStateListener {
    void onInit();
    void postCreate();
    void onResume();
}
