/*
 * Checks how PropertyManager resolves keys from the app's plists. A ref's aliasTest yields either
 * a Value or an Alias to another ref, and lookUpKey follows aliases until it reaches a value,
 * throwing once a cycle exceeds the number of hops set by RESOLVE_CAP. Typed refs for colours,
 * font sizes, fonts, strings, booleans and dimensions are read with get(), and fonts resolve
 * through FontManager, which hands out the same Typeface object for the same font name. Two tests
 * call aliasTest directly on hand-built plist maps, to check a single resolution step without the
 * asset files.
 */
package com.solvalor.barcelona.propertyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.graphics.Typeface;

import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lookups of the app's plists (assets) through PropertyManager, as BarcelonaApplication creates it. */
@RunWith(RobolectricTestRunner.class)
public class PropertyManagerTest {

    /** A ref whose every value names the other key, a -> b -> a, counting the lookups. */
    private static class CyclicRef extends AbstractKeyRef<String> {
        /**
         * Static, so it counts across the new CyclicRef created on every hop.
         */
        static int lookups;

        CyclicRef(String key) {
            super(key);
        }

        @Override
        public MaybeAlias<String> aliasTest(HashMap<String, NSObject> plistValues) {
            lookups++;
            // Every call answers with an alias to a fresh ref for the other key, so resolution
            // never reaches a value.
            return new Alias<>(new CyclicRef(getKey().equals("a") ? "b" : "a"));
        }
    }

    @Test
    public void anAliasChainResolvesToItsValueAndACycleFails() {
        // settingsCellSelectedBackgroundColor -> sectionListSelectedCellBackgroundColor
        // -> storyCellSelectedBackgroundColor -> #EEEEEE
        assertEquals(Color.parseColor("#EEEEEE"),
                (int) PropertyManager.sharedInstance().lookUpKey(ColorRef.SETTINGS_CELL_SELECTED_BACKGROUND));
        // aboutTitleAllUppercase -> indexNavbarTitleAllUppercase, true for tabloids
        assertTrue(BoolRef.SETTINGS_ABOUT_TITLE_ALL_UPPERCASE.get());

        // Reset first because the counter is static and outlives a single lookup.
        CyclicRef.lookups = 0;
        try {
            PropertyManager.sharedInstance().lookUpKey(new CyclicRef("a"));
            fail("a cycle must not resolve");
        } catch (RuntimeException expected) {
            // the first test plus RESOLVE_CAP + 1 hops
            assertEquals(PropertyManager.RESOLVE_CAP + 2, CyclicRef.lookups);
        }
    }

    @Test
    public void typedColourFontSizeAndFontReachTheirCallers() {
        assertEquals(Color.parseColor("#F4F4F4"), (int) ColorRef.AD_BACKGROUND.get());
        // CSS takes alpha as 0-1
        assertEquals("rgba(34, 34, 34, 1.00)", ColorRef.STORY_DETAIL_HEADLINE.css());
        assertEquals(16f, FontSizeRef.CELL_SMALL_HEADLINE.get(), 0f);
        assertEquals(17f, FontSizeRef.SECTION_NAVBAR_TITLE.get(), 0f);

        // fonts/DejaVuSans-Bold.ttf, made once and shared by every key naming it
        Typeface headline = FontRef.CELL_HEADLINE.get();
        // registerFont for the same name returns the very object the key resolved to.
        assertSame(FontManager.sharedInstance().registerFont("DejaVuSans-Bold"), headline);
        assertSame(headline, FontRef.LARGE_CELL_HEADLINE.get());
        assertTrue(FontManager.sharedInstance().isSupportedFont("DejaVuSerif"));
        // The section navbar title resolves to a bold font.
        assertEquals(Typeface.BOLD, FontRef.SECTION_NAVBAR_TITLE.get().getStyle());
    }

    @Test
    public void laterPlistsOverrideEarlierOnesInTheDocumentedOrder() {
        assertEquals("Tabloid", StringRef.PAPER_TYPE.get());
        // BaseNewspaper < Tabloid < NewspaperProperty
        assertEquals(Color.parseColor("#D0021B"), (int) ColorRef.PRIMARY.get());
        // an alias in BaseNewspaper follows the overriding value
        assertEquals(ColorRef.PRIMARY.get(), ColorRef.TAB_BAR_TINT.get());
        // BaseNewspaper's serif headline font < Tabloid's sans
        assertSame(FontManager.sharedInstance().registerFont("DejaVuSans-Bold"), FontRef.CELL_HEADLINE.get());
        // BaseNewspaper's default (an alias of primaryColor) < CategoryLabelColors, read for tabloids
        assertEquals(Color.parseColor("#555555"), (int) ColorRef.SECTION_BACKGROUND_DEFAULT.get());
        assertEquals(Color.parseColor("#0A7D32"), (int) ColorRef.getCategoryBackgroundColors().get(3).get());
    }

    @Test
    public void aDimensionAliasWhoseNameEndsInAUnitIsFollowed() {
        HashMap<String, NSObject> plist = new HashMap<>();
        plist.put("storyDetailBodyHorizontalMargin", new NSString("16dp"));
        plist.put("storyDetailBodyLeading", new NSString("storyDetailBodyHorizontalMargin"));

        // storyDetailBodyLeading holds another key's name, so one step gives an Alias, even though
        // that name ends in Margin rather than a value such as 16dp.
        MaybeAlias<DimensionWrapper> leading = DimensionRef.STORY_DETAIL_BODY_LEADING.aliasTest(plist);
        assertTrue(leading instanceof Alias);
        // One more step on the referenced ref reaches the 16dp value.
        assertTrue(((Alias<DimensionWrapper>) leading).getPropertyRef().aliasTest(plist) instanceof Value);
    }

    @Test
    public void aMissingKeyFailsWithItsRefsError() {
        HashMap<String, NSObject> plist = new HashMap<>();
        plist.put("accentColor", new NSString("brandOrange"));

        // brandOrange is taken as the name of another key.
        MaybeAlias<Integer> accent = ColorRef.ACCENT.aliasTest(plist);
        assertTrue(accent instanceof Alias);
        try {
            // the category colour lookup in Util catches this one
            ((Alias<Integer>) accent).getPropertyRef().aliasTest(plist);
            fail("brandOrange is in no plist");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // propertyName is absent from the map, so aliasTest throws with the fixed message
            // checked below.
            StringRef.PROPERTY_NAME.aliasTest(plist);
            fail("propertyName is missing");
        } catch (RuntimeException expected) {
            assertEquals("Unable to find a value in the plist for the specified key", expected.getMessage());
        }
    }
}
