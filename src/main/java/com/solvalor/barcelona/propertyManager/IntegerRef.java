/*
 * Names plist keys whose settings are whole numbers and resolves one key's entry into either an
 * int Value or an Alias to another integer key. It follows the same lookup, parse and alias steps
 * as the other numeric refs, but parses with Guava's Ints.tryParse.
 */
package com.solvalor.barcelona.propertyManager;

import com.dd.plist.NSObject;
import com.google.common.primitives.Ints;

import java.util.HashMap;

public class IntegerRef extends AbstractKeyRef<Integer> {

    public static final IntegerRef NUMBER_OF_ITEMS_IN_INDEX_LOAD_MORE =                   new IntegerRef("numberOfItemsInIndexLoadMore");
    public static final IntegerRef NUMBER_OF_ITEMS_IN_INDEX_RELOAD =                      new IntegerRef("numberOfItemsInIndexReload");
    /**
     * Shares the key secondsInBackgroundBeforeRefresh with DoubleRef, so "300" reads as 300 here
     * and 300.0 there, while "300.5" parses only as a double and becomes an Alias here.
     */
    public static final IntegerRef APP_CONFIG_EXPIRY =                                    new IntegerRef("secondsInBackgroundBeforeRefresh");
    public static final IntegerRef STORY_DETAIL_RELATED_TOPICS_CELL_BORDER_RADIUS =       new IntegerRef("storyDetailRelatedTopicCellCornerRadius");
    public static final IntegerRef STORY_DETAIL_RELATED_TOPICS_CELL_BORDER_WIDTH =        new IntegerRef("storyDetailRelatedTopicCellBorderWidth");
    public static final IntegerRef FONT_SIZE_BUTTON_STROKE =                              new IntegerRef("fontSizeButtonStroke");
    public static final IntegerRef FONT_SIZE_BUTTON_CORNER_RADIUS =                       new IntegerRef("fontSizeButtonCornerRadius");

    private IntegerRef(String key) {
        super(key);
    }

    @Override
    public MaybeAlias<Integer> aliasTest(HashMap<String, NSObject> plistContent) {
        Integer value = null;
        NSObject num = plistContent.get(getKey());

        if(num != null) {
            String str = num.toString();

            // Out-of-range text such as "3000000000" also yields null, so it becomes an Alias
            // instead of an error.
            value = Ints.tryParse(str);

            if(value == null) {
                return new Alias<Integer>(new IntegerRef(str));
            }
            else {
                return new Value<Integer>(value);
            }
        }

        throw new RuntimeException("Unable to find a value in the plist for the specified key");
    }
}
