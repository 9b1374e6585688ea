package com.welvotec.keyvaluestore;

/**
 * An interface for handling store modified notifications.
 *
 */
public interface StoreModifiedListener {
    /**
     * Receives an immutable description of the objects that changed.
     */
    void storeModified(StoreModified storeModified);
}
