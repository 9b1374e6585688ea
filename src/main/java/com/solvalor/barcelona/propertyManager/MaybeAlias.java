package com.solvalor.barcelona.propertyManager;

/**
 * The result of {@link AbstractKeyRef#aliasTest}: either a resolved {@link Value} or an
 * {@link Alias} naming the key to look up next.
 */
public interface MaybeAlias<Type> {
}
