/*
 * Names the plist keys whose settings are read as decimal numbers, and turns one key's entry into
 * either a parsed number or a reference to another key. Each constant wraps one key string.
 * aliasTest looks that key up in the parsed plist map, takes the entry's text form and tries to
 * parse it as a double. Text that parses becomes a Value. Any other text becomes an Alias holding
 * a new DoubleRef keyed by that text, so one setting can name another.
 */
package com.solvalor.barcelona.propertyManager;

import com.dd.plist.NSObject;
import com.google.common.primitives.Doubles;

import java.util.HashMap;

public class DoubleRef extends AbstractKeyRef<Double> {

    public static final DoubleRef CELL_MINIMUM_HEIGHT =                                 new DoubleRef("cellMinimumHeight");
    public static final DoubleRef CELL_LARGE_SECTION_NAME_TRACKING =                    new DoubleRef("cellLargeSectionNameTracking");
    public static final DoubleRef CELL_SMALL_STORY_SECTION_NAME_TRACKING =              new DoubleRef("cellSmallStorySectionNameTracking");
    public static final DoubleRef SECONDS_IN_BACKGROUND_BEFORE_REFRESH =                new DoubleRef("secondsInBackgroundBeforeRefresh");
    public static final DoubleRef STORY_DETAIL_BYLINE_AUTHOR_TRACKING =                 new DoubleRef("storyDetailBylineAuthorTracking");
    public static final DoubleRef STORY_DETAIL_HEADLINE_LINE_HEIGHT_MULTIPLE =          new DoubleRef("storyDetailHeadlineLineHeightMultiple");
    public static final DoubleRef STORY_DETAIL_TIMESTAMP_TRACKING =                     new DoubleRef("storyDetailTimestampTracking");
    public static final DoubleRef CTA_TITLE_LABEL_LEADING =                             new DoubleRef("callToActionTitleLabelLeading");
    public static final DoubleRef SECTION_HEADER_TRACKING =                             new DoubleRef("sectionHeaderTracking");
    public static final DoubleRef SECTION_NAVBAR_TITLE_TRACKING =                       new DoubleRef("sectionNavbarTitleTracking");
    public static final DoubleRef SECTION_LIST_CELL_MINIMUM_HEIGHT =                    new DoubleRef("sectionListCellMinimumHeight");
    public static final DoubleRef SECTION_LIST_SUBSECTION_CELL_MINIMUM_HEIGHT =         new DoubleRef("sectionListSubsectionCellMinimumHeight");
    public static final DoubleRef SECTION_LIST_SUBSECTION_INDENT =                      new DoubleRef("sectionListSubsectionIndent");
    public static final DoubleRef SECTION_LIST_SUBSECTION_TRACKING =                    new DoubleRef("sectionListSubsectionTracking");
    public static final DoubleRef SECTION_LIST_SUB_SUBSECTION_INDENT =                  new DoubleRef("sectionListSubsubsectionIndent");
    public static final DoubleRef SECTION_LIST_SUB_SUBSECTION_TRACKING =                new DoubleRef("sectionListSubsubsectionTracking");
    public static final DoubleRef SECTION_LIST_TRACKING =                               new DoubleRef("sectionListTracking");
    public static final DoubleRef GALLERY_VIEW_CAPTION_LEADING =                        new DoubleRef("galleryViewCaptionLeading");
    public static final DoubleRef SETTINGS_SECTION_HEADER_TRACKING =                     new DoubleRef("settingsSectionHeaderTracking");

    /**
     * Private, so the only instances are the constants above and the alias refs that aliasTest
     * builds from plist text.
     */
    private DoubleRef(String key) {
        super(key);
    }

    @Override
    public MaybeAlias<Double> aliasTest(HashMap<String, NSObject> plistContent) {
        Double value = null;
        NSObject num = plistContent.get(getKey());

        if(num != null) {
            // The text form is what gets parsed, e.g. an entry whose text is "12.5" yields Value
            // 12.5, while "cellMinimumHeight" fails to parse and becomes an Alias keyed by that
            // text.
            String str = num.toString();
            // Guava's tryParse returns null instead of throwing on unparseable text, and that null
            // is what routes the entry to the alias branch.
            value = Doubles.tryParse(str);

            if(value == null) {
                return new Alias<Double>(new DoubleRef(str));
            }
            else {
                return new Value<Double>(value);
            }
        }

        // Reached only when the key has no entry; the message does not name the key.
        throw new RuntimeException("Unable to find a value in the plist for the specified key");
    }
}
