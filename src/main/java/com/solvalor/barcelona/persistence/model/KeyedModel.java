package com.solvalor.barcelona.persistence.model;

/**
 * A model stored in a collection under its own key.
 */
public interface KeyedModel {
    /**
     * The key identifies this model within the collection that holds it.
     */
    String getKey();
}
