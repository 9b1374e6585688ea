package com.solvalor.barcelona.propertyManager;

/**
 * A simple wrapper around a resolved value retrieved from a configuration file
 */
public class Value<Type> implements MaybeAlias<Type> {

    private Type value;

    public Value(Type value) {
        this.value = value;
    }

    public Type getValue() {
        return value;
    }
}
