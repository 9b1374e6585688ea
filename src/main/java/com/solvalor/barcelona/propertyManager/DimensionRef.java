package com.solvalor.barcelona.propertyManager;

import com.dd.plist.NSObject;

import java.util.HashMap;

/**
 * Resolves plist dimension strings such as "16dp" into DimensionWrapper values.
 */
public class DimensionRef extends AbstractKeyRef<DimensionWrapper>
{
	//region public static constants

	public static final DimensionRef STORY_DETAIL_BODY_HORIZONTAL_MARGIN = new DimensionRef( "storyDetailBodyHorizontalMargin" );
	public static final DimensionRef STORY_DETAIL_BODY_LEADING = new DimensionRef( "storyDetailBodyLeading" );
	public static final DimensionRef STORY_DETAIL_BODY_PARAGRAPH_SPACING = new DimensionRef( "storyDetailBodyParagraphSpacing" );

	//endregion
	private DimensionRef( String _key )
	{
		super( _key );
	}

	public MaybeAlias<DimensionWrapper> aliasTest( HashMap<String, NSObject> plistValues )
	{
		String keyString = getKey();
		NSObject object = plistValues.get( keyString );
		// Requires DimensionManager.create to have run already; otherwise this is null and the
		// check below throws NullPointerException.
		final DimensionManager dimensionManager = DimensionManager.sharedInstance();
		if( object == null )
		{
			throw new RuntimeException( "Unable to find a value in the plist for the specified key" );
		}
		String passedValue = object.toString();
		// Any value that names another key, or has no recognised two-letter unit suffix, is
		// treated as an alias; a key name may end in a unit's letters, as "...Margin" does.
		if( plistValues.containsKey( passedValue ) || !dimensionManager.isValidDimension( passedValue ) )
		{
			return new Alias<>( new DimensionRef( object.toString() ) );
		}
		else
		{
			return new Value<>( dimensionManager.generateDimensionWrapper( passedValue ) );
		}
	}
}
