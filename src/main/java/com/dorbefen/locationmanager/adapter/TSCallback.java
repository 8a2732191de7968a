package com.dorbefen.locationmanager.adapter;

/**
 * Answer to an asynchronous request of the library.
 */
public interface TSCallback {
    /**
     * The type of result depends on the request that took this callback.
     */
    void success(Object result);

    void error(Object error);
}
