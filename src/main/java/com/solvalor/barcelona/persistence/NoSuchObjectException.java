package com.solvalor.barcelona.persistence;

/**
 * Thrown when no object is stored under the collection and key that were read.
 */
public class NoSuchObjectException extends Exception {

    public NoSuchObjectException(String collection, String key) {
        super("No object in collection " + collection + " under key " + key);
    }
}
