/*
 * Typed reference to a plist key: subclasses' aliasTest reports whether the key's entry is a final
 * value or names another key, and get resolves it through PropertyManager's shared instance.
 */
package com.solvalor.barcelona.propertyManager;

import com.dd.plist.NSObject;

import java.util.HashMap;

public abstract class AbstractKeyRef<Type>
{
	private String plistKey;

	public String getKey()
	{
		return plistKey;
	}

	public void setKey( String _key )
	{
		plistKey = _key;
	}

	public AbstractKeyRef( String _key )
	{
		plistKey = _key;
	}

	abstract public MaybeAlias<Type> aliasTest( HashMap<String, NSObject> plistValues );

	public Type get()
	{
		return PropertyManager.sharedInstance().lookUpKey( this );
	}
}
