/*
 * Result of aliasTest when a key's plist entry names another key, holding a reference to that
 * other key.
 */
package com.solvalor.barcelona.propertyManager;

public class Alias<Type> implements MaybeAlias<Type>
{
	private AbstractKeyRef<Type> implementation;

	public Alias( AbstractKeyRef<Type> _implementation )
	{
		implementation = _implementation;
	}

	public AbstractKeyRef<Type> getPropertyRef()
	{
		return implementation;
	}
}
