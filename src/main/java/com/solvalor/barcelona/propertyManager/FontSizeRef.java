/*
 * Names the plist keys that hold font sizes and resolves one key's entry into either a float or a
 * reference to another size key. Each constant wraps one key string. aliasTest looks the key up in
 * the parsed plist map, takes the entry's text form and tries Guava's Floats.tryParse on it. Text
 * that parses is returned as a Value. Other text is wrapped in a new FontSizeRef keyed by that
 * text and returned as an Alias. A missing key throws.
 */
package com.solvalor.barcelona.propertyManager;

import com.dd.plist.NSObject;
import com.google.common.primitives.Floats;

import java.util.HashMap;

public class FontSizeRef extends AbstractKeyRef<Float> {

    /**
     * Many constants pair with a FontRef constant of the same name, and their key is the FontRef
     * key plus Size, e.g. cellHeadlineFont and cellHeadlineFontSize, so a font and its size are
     * configured side by side.
     */
    public static final FontSizeRef CELL_HEADLINE =                         new FontSizeRef("cellHeadlineFontSize");
    public static final FontSizeRef CELL_SMALL_HEADLINE =                   new FontSizeRef("cellSmallHeadlineFontSize");
    public static final FontSizeRef CELL_LARGE_SECTION_NAME =               new FontSizeRef("cellLargeSectionNameFontSize");
    public static final FontSizeRef CELL_SECTION_NAME =                     new FontSizeRef("cellSectionNameFontSize");
    public static final FontSizeRef CELL_TEXT_SNIPPET =                     new FontSizeRef("cellTextSnippetFontSize");
    public static final FontSizeRef GALLERY_PREVIEW_BUTTON =                new FontSizeRef("galleryPreviewButtonFontSize");
    public static final FontSizeRef LARGE_CELL_HEADLINE =                   new FontSizeRef("largeCellHeadlineFontSize");
    /**
     * Two size keys, large and small, exist here where FontRef has a single navigationBarTitleFont
     * key.
     */
    public static final FontSizeRef NAVIGATION_BAR_LARGE_TITLE =            new FontSizeRef("navigationBarLargeTitleFontSize");
    public static final FontSizeRef NAVIGATION_BAR_SMALL_TITLE =            new FontSizeRef("navigationBarSmallTitleFontSize");
    public static final FontSizeRef NO_CONTENT_VIEW_BUTTON =                new FontSizeRef("statusViewButtonFontSize");
    public static final FontSizeRef NO_CONTENT_VIEW_TITLE =                 new FontSizeRef("statusViewTitleFontSize");
    public static final FontSizeRef STORY_DETAIL_BYLINE_AUTHOR =            new FontSizeRef("storyDetailBylineAuthorFontSize");
    public static final FontSizeRef STORY_DETAIL_HEADLINE =                 new FontSizeRef("storyDetailHeadlineFontSize");
    public static final FontSizeRef STORY_DETAIL_IMAGE_CAPTION =            new FontSizeRef("storyDetailImageCaptionFontSize");
    public static final FontSizeRef STORY_DETAIL_TIMESTAMP =                new FontSizeRef("storyDetailTimestampFontSize");
    public static final FontSizeRef STORY_DETAIL_VIDEO_CAPTION =            new FontSizeRef("storyDetailVideoCaptionFontSize");
    public static final FontSizeRef STORY_DETAIL_BODY =                     new FontSizeRef("storyDetailBodyFontSize");
    public static final FontSizeRef STORY_DETAIL_RELATED_TOPICS_CELL =      new FontSizeRef("storyDetailRelatedTopicCellFontSize");
    public static final FontSizeRef STORY_DETAIL_RELATED_TOPICS_HEADER =    new FontSizeRef("storyDetailRelatedTopicsHeaderFontSize");
    public static final FontSizeRef CTA_BUTTON_TITLE =                      new FontSizeRef("callToActionButtonTitleFontSize");
    public static final FontSizeRef CTA_TITLE_LABEL =                       new FontSizeRef("callToActionTitleLabelFontSize");
    public static final FontSizeRef SECTION_HEADER =                        new FontSizeRef("sectionHeaderFontSize");
    public static final FontSizeRef SECTION_NAVBAR_TITLE =                  new FontSizeRef("sectionNavbarTitleFontSize");
    public static final FontSizeRef SECTION_LIST =                          new FontSizeRef("sectionListFontSize");
    public static final FontSizeRef SECTION_LIST_SUBSECTION =               new FontSizeRef("sectionListSubsectionFontSize");
    public static final FontSizeRef SECTION_LIST_SUB_SUBSECTION =           new FontSizeRef("sectionListSubsubsectionFontSize");
    public static final FontSizeRef GALLERY_VIEW_CAPTION =                  new FontSizeRef("galleryViewCaptionFontSize");
    public static final FontSizeRef ABOUT_BODY =                            new FontSizeRef("aboutBodyFontSize");
    public static final FontSizeRef ABOUT_COPYRIGHT =                       new FontSizeRef("aboutCopyrightFontSize");
    public static final FontSizeRef MEDIA_DETAIL_CAPTION =                  new FontSizeRef("mediaDetailCaptionFontSize");
    public static final FontSizeRef SETTINGS_SECTION_HEADER =               new FontSizeRef("settingsSectionHeaderFontSize");
    public static final FontSizeRef SETTINGS_CELL_MAIN_TITLE =              new FontSizeRef("settingsCellMainTitleFontSize");
    public static final FontSizeRef SETTINGS_CELL_SUBTITLE =                new FontSizeRef("settingsCellSubtitleFontSize");
    public static final FontSizeRef SETTINGS_NAVBAR_TITLE =                 new FontSizeRef("settingsNavbarTitleFontSize");
    public static final FontSizeRef F2_NAVBAR_TITLE =                       new FontSizeRef("F2NavbarTitleFontSize");
    public static final FontSizeRef MARKET_PROFILE_TAB_BAR_NORMAL =         new FontSizeRef("marketProfileTabBarNormalFontSize");
    public static final FontSizeRef MARKET_PROFILE_TAB_BAR_SELECTED =       new FontSizeRef("marketProfileTabBarSelectedFontSize");
    public static final FontSizeRef WATCHLIST_SIGNED_OUT_OVERVIEW =         new FontSizeRef("watchlistSignedOutTopLabelFontSize");
    public static final FontSizeRef WATCHLIST_SIGNED_OUT_CTA =              new FontSizeRef("watchlistSignedOutBottomLabelFontSize");
    /**
     * Reads welcomeButtonFontSize, a key not built from the constant's name, unlike the FontRef
     * counterpart, which reads watchlistSignedOutSignInButtonFont.
     */
    public static final FontSizeRef WATCHLIST_SIGNED_OUT_BUTTON_TITLE =     new FontSizeRef("welcomeButtonFontSize");
    public static final FontSizeRef WATCHLIST_TITLE =                       new FontSizeRef("watchlistTitleFontSize");
    public static final FontSizeRef SUBSCRIPTION_NAVBAR_TITLE =             new FontSizeRef("subscriptionNavbarTitleFontSize");
    public static final FontSizeRef WEB_DOMAIN_NAVBAR_TITLE =               new FontSizeRef("webDomainNavbarTitleFontSize");

    /**
     * Private, so instances come only from these constants and from aliases made in aliasTest.
     */
    private FontSizeRef(String key) {
        super(key);
    }

    @Override
    public MaybeAlias<Float> aliasTest(HashMap<String, NSObject> plistContent) {
        Float value = null;
        NSObject num = plistContent.get(getKey());

        if(num != null) {
            String str = num.toString();
            // Values are stored as float, so "17" gives 17.0 and a decimal like "0.1" keeps only
            // float precision. Text that is not a number, such as "cellHeadlineFontSize", yields
            // null and takes the alias branch.
            value = Floats.tryParse(str);

            if(value == null) {
                // The new ref is keyed by the raw text, e.g. an entry "cellHeadlineFontSize" under
                // sectionHeaderFontSize produces a ref whose key is cellHeadlineFontSize.
                return new Alias<Float>(new FontSizeRef(str));
            }
            else {
                return new Value<Float>(value);
            }
        }

        // Reached only when the key has no entry; the message does not name the key, so a failing
        // lookup must be traced from the caller.
        throw new RuntimeException("Unable to find a value in the plist for the specified key");
    }
}
