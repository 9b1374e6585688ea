/*
 * Color settings read from a plist and resolved to packed ARGB ints. Each constant names a key;
 * aliasTest reads that key's entry and either parses a '#' hex string into a Value or wraps any
 * other text as an Alias to a ColorRef keyed by that text. getColorValue accepts short #RGB,
 * #RRGGBB and #RRGGBBAA forms. css() formats a resolved color as a CSS rgba() string, and
 * getCategoryBackgroundColors exposes the per-section background keys.
 */
package com.solvalor.barcelona.propertyManager;

import android.graphics.Color;

import com.dd.plist.NSObject;
import com.google.common.collect.ImmutableList;
import com.welvotec.library.logging.Log;

import java.util.HashMap;
import java.util.Locale;

public class ColorRef extends AbstractKeyRef<Integer>
{
	//region section background alias
	public static final ColorRef SECTION_BACKGROUND_DEFAULT = new ColorRef( "default" );
	/**
	 * These section keys are private, so outside code reaches them only through
	 * getCategoryBackgroundColors; SECTION_BACKGROUND_DEFAULT alone is public.
	 */
	private static final ColorRef SECTION_BACKGROUND_MORE = new ColorRef( "more" );
	private static final ColorRef SECTION_BACKGROUND_ARTS_LIFE = new ColorRef( "arts-life" );
	private static final ColorRef SECTION_BACKGROUND_SPORTS = new ColorRef( "sports" );
	private static final ColorRef SECTION_BACKGROUND_NEWS = new ColorRef( "news" );
	private static final ColorRef SECTION_BACKGROUND_ENTERTAINMENT = new ColorRef( "entertainment" );
	private static final ColorRef SECTION_BACKGROUND_LIFE = new ColorRef( "life" );
	private static final ColorRef SECTION_BACKGROUND_TRAVEL = new ColorRef( "travel" );
	private static final ColorRef SECTION_BACKGROUND_TECH = new ColorRef( "tech" );
	private static final ColorRef SECTION_BACKGROUND_MONEY = new ColorRef( "money" );
	private static final ColorRef SECTION_BACKGROUND_SUNSHINE_GIRL = new ColorRef( "sunshine-girls" );
	private static final ColorRef SECTION_BACKGROUND_OPINION = new ColorRef( "opinion" );
	//endregion

	//region public static constants

	public static final ColorRef ACCENT = new ColorRef( "accentColor" );
	/**
	 * Each constant's string is the plist key it reads; get() returns the resolved color as a
	 * packed ARGB int.
	 */
	public static final ColorRef APP_BACKGROUND = new ColorRef( "appBackgroundColor" );
	public static final ColorRef CELL_HEADLINE = new ColorRef( "cellTextSnippetTextColor" );
	/**
	 * Same key as CELL_HEADLINE, so the two always resolve to the same color.
	 */
	public static final ColorRef LARGE_CELL_HEADLINE = new ColorRef( "cellTextSnippetTextColor" );
	public static final ColorRef STORY_CELL_SAVE_BUTTON_TINT = new ColorRef( "storyCellSaveButtonTintColor" );
	public static final ColorRef STORY_CELL_SHARE_BUTTON_TINT = new ColorRef( "storyCellShareButtonTintColor" );
	public static final ColorRef STORY_CELL_BACKGROUND = new ColorRef( "storyCellBackgroundColor" );
	public static final ColorRef STORY_CELL_SELECTED_BACKGROUND = new ColorRef( "storyCellSelectedBackgroundColor" );
	public static final ColorRef CELL_LARGE_SECTION_NAME_BACKGROUND = new ColorRef( "cellLargeSectionNameBackgroundColor" );
	public static final ColorRef CELL_LARGE_SECTION_NAME_TEXT = new ColorRef( "cellLargeSectionNameTextColor" );
	public static final ColorRef CELL_SMALL_SECTION_NAME_TEXT = new ColorRef( "cellSmallSectionNameTextColor" );
	public static final ColorRef GALLERY_CELL_SECTION_NAME_TEXT = new ColorRef( "galleryCellSectionNameTextColor" );
	public static final ColorRef GALLERY_CELL_SECTION_NAME_BACKGROUND = new ColorRef( "galleryCellSectionNameBackgroundColor" );
	public static final ColorRef NAVIGATION_BAR_TINT = new ColorRef( "navigationBarItemTintColor" );
	public static final ColorRef NAVIGATION_BAR_TITLE = new ColorRef( "navigationBarTitleTintColor" );
	public static final ColorRef PRIMARY = new ColorRef( "primaryColor" );
	public static final ColorRef STATUS_BAR_COLOR = new ColorRef( "statusBarColorAndroid" );
	public static final ColorRef TAB_BAR_BACKGROUND = new ColorRef( "tabBarItemBackgroundColor" );
	public static final ColorRef TAB_BAR_FONT = new ColorRef( "tabBarItemFontColor" );
	public static final ColorRef TAB_BAR_TINT = new ColorRef( "tabBarItemTintColor" );
	public static final ColorRef WEBVIEW_PROGRESS_BAR_TINT = new ColorRef( "webViewProgressBarTintColor" );
	public static final ColorRef STORY_DETAIL_BYLINE_AUTHOR = new ColorRef( "storyDetailBylineAuthorFontColor" );
	public static final ColorRef STORY_DETAIL_BYLINE_TEXT = new ColorRef( "storyDetailBylineTextColor" );
	public static final ColorRef STORY_DETAIL_HEADLINE = new ColorRef( "storyDetailHeadlineColor" );
	public static final ColorRef STORY_DETAIL_IMAGE_CAPTION = new ColorRef( "storyDetailImageCaptionColor" );
	public static final ColorRef STORY_DETAIL_TIMESTAMP = new ColorRef( "storyDetailTimestampFontColor" );
	public static final ColorRef STORY_DETAIL_VIDEO_CAPTION = new ColorRef( "storyDetailVideoCaptionColor" );
	public static final ColorRef STORY_DETAIL_RELATED_TOPICS_CELL = new ColorRef( "storyDetailRelatedTopicCellColor" );
	/**
	 * Same key as STORY_DETAIL_RELATED_TOPICS_CELL, so the header cell and the cell always share
	 * one color.
	 */
	public static final ColorRef STORY_DETAIL_RELATED_TOPICS_HEADER_CELL = new ColorRef( "storyDetailRelatedTopicCellColor" );
	public static final ColorRef STORY_DETAIL_RELATED_TOPICS_HEADER = new ColorRef( "storyDetailRelatedTopicsHeaderColor" );
	public static final ColorRef STORY_DETAIL_RELATED_TOPICS_CELL_SELECTED = new ColorRef( "storyDetailRelatedTopicCellSelectedColor" );
	public static final ColorRef STORY_DETAIL_RELATED_TOPICS_CELL_BACKGROUND = new ColorRef( "storyDetailRelatedTopicCellBackgroundColor" );
	public static final ColorRef STORY_DETAIL_RELATED_TOPICS_CELL_TEXT = new ColorRef( "storyDetailRelatedTopicCellTextColor" );
	public static final ColorRef CTA_BUTTON_BACKGROUND = new ColorRef( "callToActionButtonBackgroundColor" );
	public static final ColorRef CTA_BUTTON_TITLE = new ColorRef( "callToActionButtonTitleFontColor" );
	public static final ColorRef CTA_CELL_BACKGROUND = new ColorRef( "callToActionCellBackgroundColor" );
	public static final ColorRef SECTION_HEADER_BACKGROUND = new ColorRef( "sectionHeaderBackgroundColor" );
	public static final ColorRef SECTION_HEADER_TEXT = new ColorRef( "sectionHeaderTextColor" );
	public static final ColorRef SECTION_NAVBAR_TITLE_BACKGROUND = new ColorRef( "sectionNavbarTitleBackgroundColor" );
	public static final ColorRef SECTION_NAVBAR_TITLE_TEXT = new ColorRef( "sectionNavbarTitleTextColor" );
	public static final ColorRef SECTION_LIST_ARROW_TINT = new ColorRef( "sectionListArrowTintColor" );
	public static final ColorRef SECTION_LIST_CELL_BACKGROUND = new ColorRef( "sectionListCellBackgroundColor" );
	public static final ColorRef SECTION_LIST_NAME = new ColorRef( "sectionListNameColor" );
	public static final ColorRef SECTION_LIST_SELECTED_CELL_BACKGROUND = new ColorRef( "sectionListSelectedCellBackgroundColor" );
	public static final ColorRef SECTION_LIST_SUBSECTION_CELL_BACKGROUND = new ColorRef( "sectionListSubsectionCellBackgroundColor" );
	public static final ColorRef SECTION_LIST_SUBSECTION_NAME = new ColorRef( "sectionListSubsectionNameColor" );
	public static final ColorRef SECTION_LIST_SUB_SUBSECTION_CELL_BACKGROUND = new ColorRef( "sectionListSubsubsectionCellBackgroundColor" );
	public static final ColorRef SECTION_LIST_SUB_SUBSECTION_NAME = new ColorRef( "sectionListSubsubsectionNameColor" );
	public static final ColorRef GALLERY_VIEW_CAPTION = new ColorRef( "galleryViewCaptionColor" );
	public static final ColorRef GALLERY_VIEW_BACKGROUND = new ColorRef( "galleryPreviewBackgroundColor" );
	public static final ColorRef ABOUT = new ColorRef( "aboutColor" );
	public static final ColorRef ABOUT_SEPARATOR = new ColorRef( "aboutSeparatorColor" );
	public static final ColorRef MEDIA_DETAIL_CAPTION = new ColorRef( "mediaDetailCaptionColor" );
	public static final ColorRef AD_BACKGROUND = new ColorRef( "adViewBackgroundColor" );
	public static final ColorRef SETTINGS_NAVBAR_TITLE = new ColorRef( "settingsNavbarTitleFontColor" );
	public static final ColorRef SETTINGS_SECTION_HEADER_TEXT = new ColorRef( "settingsSectionHeaderTextColor" );
	public static final ColorRef SETTINGS_CELL_MAIN_TITLE_TEXT = new ColorRef( "settingsCellMainTitleTextColor" );
	public static final ColorRef SETTINGS_CELL_SUBTITLE_TEXT = new ColorRef( "settingsCellSubtitleTextColor" );
	public static final ColorRef SETTINGS_CELL_ROW_BACKGROUND = new ColorRef( "settingsCellBackgroundColor" );
	public static final ColorRef SETTINGS_CELL_HEADER_BACKGROUND = new ColorRef( "settingsSectionHeaderBackgroundColor" );
	public static final ColorRef SETTINGS_CELL_SELECTED_BACKGROUND = new ColorRef( "settingsCellSelectedBackgroundColor" );
	public static final ColorRef NO_CONTENT_VIEW_BUTTON_BACKGROUND = new ColorRef( "statusViewButtonBackgroundColor" );
	public static final ColorRef NO_CONTENT_VIEW_BUTTON_TITLE = new ColorRef( "statusViewButtonTitleColor" );
	public static final ColorRef NO_CONTENT_VIEW_TITLE = new ColorRef( "statusViewTitleColor" );
	public static final ColorRef NO_CONTENT_VIEW_LOADING_SPINNER = new ColorRef( "androidStatusViewIndicatorColor" );
	public static final ColorRef NO_CONTENT_VIEW_MESSAGE = new ColorRef( "statusViewMessageColor" );
	public static final ColorRef NO_CONTENT_VIEW_BACKGROUND = new ColorRef( "statusViewBackgroundColor" );
	public static final ColorRef MARKET_PROFILE_TAB_BAR_BACKGROUND_NORMAL = new ColorRef( "marketProfileTabBarBackgroundNormalColor");
	public static final ColorRef MARKET_PROFILE_TAB_BAR_BACKGROUND_SELECTED = new ColorRef( "marketProfileTabBarBackgroundSelectedColor");
	public static final ColorRef MARKET_PROFILE_TAB_BAR_DIVIDER_COLOR = new ColorRef( "marketProfileTabBarDividerColor");
	public static final ColorRef MARKET_PROFILE_TAB_BAR_TITLE_NORMAL = new ColorRef( "marketProfileTabBarTitleNormalColor");
	public static final ColorRef MARKET_PROFILE_TAB_BAR_TITLE_SELECTED = new ColorRef( "marketProfileTabBarTitleSelectedColor");
	public static final ColorRef WATCHLIST_SIGNED_OUT_OVERVIEW_TEXT = new ColorRef("watchlistSignedOutTopLabelTextColor");
	public static final ColorRef WATCHLIST_SIGNED_OUT_CTA_TEXT = new ColorRef("watchlistSignedOutBottomLabelTextColor");
	public static final ColorRef WATCHLIST_SIGNED_OUT_BUTTON_BACKGROUND = new ColorRef("watchlistSignedOutSignInButtonBackgroundColor");
	public static final ColorRef WATCHLIST_SIGNED_OUT_BUTTON_TITLE = new ColorRef("watchlistSignedOutSignInButtonTitleColor");
	public static final ColorRef SUBSCRIPTION_NAVBAR_TITLE = new ColorRef("subscriptionNavbarTitleColor");
	public static final ColorRef ACCOUNT_CREATE_BUTTON_PRESSED = new ColorRef( "subscriptionCreateButtonPressedColor" );
	public static final ColorRef WEB_VIEW_NAVIGATION_ICON_ENABLED = new ColorRef( "webNavigationBarIconEnabledColor" );
	public static final ColorRef WEB_VIEW_NAVIGATION_ICON_DISABLED = new ColorRef( "webNavigationBarIconDisabledColor" );
	public static final ColorRef SETTINGS_FONT_SIZE_DESCRIPTION_FONT= new ColorRef("settingsFontSizeDescriptionFontColor");
	public static final ColorRef SETTINGS_FONT_SIZE_SELECTED_BACKGROUND= new ColorRef("settingsFontSizeSelectedBackgroundColor");
	public static final ColorRef SETTINGS_FONT_SIZE_UNSELECTED_BACKGROUND= new ColorRef("settingsFontSizeUnselectedBackgroundColor");

	//endregion

	public static final ImmutableList<ColorRef> getCategoryBackgroundColors()
	{
		// Builds an immutable list of all twelve section background references with the default
		// first; the entries are the same static instances declared above.
		return ImmutableList.of( SECTION_BACKGROUND_DEFAULT,
								 SECTION_BACKGROUND_MORE,
								 SECTION_BACKGROUND_ARTS_LIFE,
								 SECTION_BACKGROUND_SPORTS,
								 SECTION_BACKGROUND_NEWS,
								 SECTION_BACKGROUND_ENTERTAINMENT,
								 SECTION_BACKGROUND_LIFE,
								 SECTION_BACKGROUND_TRAVEL,
								 SECTION_BACKGROUND_TECH,
								 SECTION_BACKGROUND_MONEY,
								 SECTION_BACKGROUND_SUNSHINE_GIRL,
								 SECTION_BACKGROUND_OPINION );
	}

	/**
	 * Private, so new instances come only from the constants above and from aliasTest, which makes
	 * one for each aliased key name.
	 */
	private ColorRef( String _key )
	{
		super( _key );
	}

	/**
	 * Decides by the first character alone: text starting with '#' is parsed as hex, anything else
	 * is taken as the name of another key. For example an entry "accentColor" under "primaryColor"
	 * gives an Alias to a ColorRef keyed "accentColor".
	 */
	public MaybeAlias<Integer> aliasTest( HashMap<String, NSObject> plistValues )
	{
		String keyString = getKey();
		NSObject object = plistValues.get( keyString );
		if( object == null )
		{
			// The key's name is logged before the throw, since the IllegalArgumentException itself
			// carries no message.
			Log.d( String.format( "Unable to find a value in the plist for the key: %s", keyString ) );
			throw new IllegalArgumentException();
		}
		String passedValue = object.toString();
		if( !passedValue.startsWith( "#" ) )
		{
			// The named key is not checked here; the new ColorRef's own aliasTest throws if that
			// key is absent from the plist.
			return new Alias<>( new ColorRef( object.toString() ) );
		}
		else
		{
			// A hex string that cannot be parsed surfaces as a RuntimeException from
			// getColorValue.
			return new Value<>( getColorValue( passedValue ) );
		}
	}

	/**
	 * Normalises the hex layouts below to forms Color.parseColor takes and returns its packed ARGB
	 * int.
	 */
	private int getColorValue( String _colorHexValue )
	{
		try
		{
			// Nine characters are always read as #RRGGBBAA, never #AARRGGBB: "#11223380" becomes
			// "#80" + "112233" = "#80112233", alpha 0x80.
			if( _colorHexValue.length() == 9 )
			{
				// #RRGGBBAA is reordered to the #AARRGGBB form Color.parseColor expects
				final String alphaHex = "#" + _colorHexValue.substring( _colorHexValue.length() - 2 );
				// Drops the leading '#' and the two alpha digits, leaving the six RGB digits.
				final String redGreenBlueHex = _colorHexValue.substring( 1, _colorHexValue.length() - 2 );
				return Color.parseColor( alphaHex + redGreenBlueHex );
			}
			else if( _colorHexValue.length() == 4 )
			{
				// Short form #RGB: each digit is doubled, so "#1a3" becomes "#11aa33", fully
				// opaque since no alpha is given.
				String red = _colorHexValue.substring( 1, 2 );
				String green = _colorHexValue.substring( 2, 3 );
				String blue = _colorHexValue.substring( 3, 4 );
				final String formattedColor = String.format( "#%s%s%s%s%s%s", red, red, green, green, blue, blue );
				return Color.parseColor( formattedColor );
			}
			else
			{
				// Any other length, such as #RRGGBB, goes to Color.parseColor unchanged, which
				// throws IllegalArgumentException for layouts it does not accept.
				return Color.parseColor( _colorHexValue );
			}
		}
		catch( IllegalArgumentException exception )
		{
			// Any parse failure is logged with the raw text and rethrown as a RuntimeException
			// without a message, so the log is where the bad value shows up.
			Log.d( "Unable to parse color value %s", _colorHexValue );
			throw new RuntimeException();
		}
	}

	public String css()
	{
		// get() resolves this key through PropertyManager and unboxes the Integer; Color.red,
		// green and blue each take one 0–255 byte from the ARGB int.
		int cssValue = get();
		// Alpha 128 becomes 128/255 ≈ 0.502, which %.2f prints as 0.50.
		final String format = "rgba(%d, %d, %d, %.2f)";
		// A null Locale disables localisation, keeping ASCII digits and a decimal point. Alpha is
		// printed as 0–1, as CSS takes it, for example "rgba(17, 34, 51, 0.50)".
		return String.format( (Locale) null, format, Color.red( cssValue ), Color.green( cssValue ), Color.blue( cssValue ), Color.alpha( cssValue ) / 255f );
	}
}
