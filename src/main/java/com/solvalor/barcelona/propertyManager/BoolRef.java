/*
 * Boolean settings read from a plist: each constant names a key, and aliasTest turns that key's
 * entry into either a Value holding true or false, or an Alias to a new BoolRef whose key is the
 * entry's text, so one setting can point at another.
 */
package com.solvalor.barcelona.propertyManager;

import com.dd.plist.NSObject;

import java.util.HashMap;

public class BoolRef extends AbstractKeyRef<Boolean>
{
	//region public static constants

	public static final BoolRef CELL_STORY_ALWAYS_FULL_WIDTH = new BoolRef( "cellStoryAlwaysFullWidth" );
	public static final BoolRef STORY_DETAIL_BYLINE_ALL_UPPERCASE = new BoolRef( "storyDetailBylineAllUppercase" );
	public static final BoolRef STORY_DETAIL_BYLINE_MERGED = new BoolRef( "storyDetailBylineMerged" );
	public static final BoolRef SECTION_LIST_SUBSECTION_ALL_UPPERCASE = new BoolRef( "sectionListSubsectionAllUppercase" );
	public static final BoolRef SECTION_LIST_ALL_UPPERCASE = new BoolRef( "sectionListAllUppercase" );
	public static final BoolRef SECTION_NAVBAR_TITLE_ALL_UPPERCASE = new BoolRef( "sectionListNavbarTitleAllUppercase" );
	public static final BoolRef INDEX_NAVBAR_TITLE_ALL_UPPERCASE = new BoolRef( "indexNavbarTitleAllUppercase" );
	public static final BoolRef SETTINGS_SECTION_HEADER_ALL_UPPERCASE = new BoolRef( "settingsSectionHeaderAllUppercase" );
	public static final BoolRef SETTINGS_NAVBAR_TITLE_ALL_UPPERCASE = new BoolRef( "settingsNavbarTitleAllUppercase" );
	public static final BoolRef SETTINGS_ABOUT_TITLE_ALL_UPPERCASE = new BoolRef( "aboutTitleAllUppercase" );
	public static final BoolRef WATCHLIST_TITLE_ALL_UPPERCASE = new BoolRef( "watchlistTitleAllUppercase" );
	public static final BoolRef ALERTS_TITLE_ALL_UPPERCASE = new BoolRef( "alertsTitleAllUppercase" );
	public static final BoolRef SUBSCRIPTION_NAVBAR_TITLE_ALL_UPPERCASE = new BoolRef( "subscriptionNavbarTitleAllUppercase" );
	public static final BoolRef CREATE_ACCOUNT_NAVBAR_TITLE_ALL_UPPERCASE = new BoolRef( "createAccountNavTitleAllUppercase" );
	public static final BoolRef  WEB_DOMAIN_NAVBAR_TITLE_ALL_UPPERCASE= new BoolRef("webDomainNavbarTitleAllUppercase");

	//endregion

	private BoolRef( String _key )
	{
		super( _key );
	}

	/**
	 * Only the words true and false, in any letter case, count as values; any other text is read
	 * as the name of another key.
	 */
	public MaybeAlias<Boolean> aliasTest( HashMap<String, NSObject> plistValues )
	{
		String keyString = getKey();
		NSObject object = plistValues.get( keyString );
		if( object == null )
		{
			// A missing key is fatal, with the key's name in the message; there is no default
			// value.
			throw new RuntimeException( "Unable to find a value in the plist for the key " + keyString );
		}
		String passedValue = object.toString();
		if( passedValue.toUpperCase().equals( "TRUE" ) || ( passedValue.toUpperCase().equals( "FALSE" ) ) )
		{
			// Boolean.valueOf ignores case, so "True" and "TRUE" both give true, and "false" in
			// any case gives false.
			return new Value<>( Boolean.valueOf( object.toString() ) );// Java shortcut for converting string to a bool
		}
		// For example an entry reading "storyDetailBylineMerged" yields an Alias to a BoolRef
		// keyed "storyDetailBylineMerged".
		return new Alias<>( new BoolRef( object.toString() ) );
	}
}
