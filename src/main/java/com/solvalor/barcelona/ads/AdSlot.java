/*
 * Describes where an ad appears and turns that into a Rhino NativeObject dictionary. The static
 * factories pick the slot kind and the fields it carries. In-page and prestitial slots carry an
 * index, in-page slots can also carry a count, and preroll slots carry a location.
 * jsNativeDictionaryRepresentation writes a "type" string plus only the fields that slot kind
 * uses.
 */
package com.solvalor.barcelona.ads;

import com.google.common.base.Optional;

import org.mozilla.javascript.NativeObject;

public class AdSlot {

  public static AdSlot createInPageAdSlot(int index) {
    return new AdSlot(Slot.IN_PAGE, index);
  }

  public static AdSlot createInPageAdSlot(int index, int count) {
    return new AdSlot(Slot.IN_PAGE, index, count);
  }

  public static AdSlot createPrerollAdSlot(PrerollLocation location) {
    return new AdSlot(Slot.PREROLL, location);
  }

  public static AdSlot createPrestitialAdSlot(int index) {
    return new AdSlot(Slot.APP_PRESTITIAL, index);
  }

  /**
   * Absent unless the three-argument in-page factory is used, and only then is a "count" key
   * emitted.
   */
  private Optional<Integer> count = Optional.absent();
  private int index;
  private Slot slot;
  /**
   * Set only by the preroll constructor and null for every other slot, while preroll slots keep
   * index at 0.
   */
  private PrerollLocation prerollLocation;

  private AdSlot(Slot slot, int index) {
    this.slot = slot;
    this.index = index;
  }

  private AdSlot(Slot slot, int index, int count) {
    this.slot = slot;
    this.index = index;
    this.count = Optional.of(count);
  }

  private AdSlot(Slot slot, PrerollLocation prerollLocation) {
    this.slot = slot;
    this.prerollLocation = prerollLocation;
  }

  public NativeObject jsNativeDictionaryRepresentation() {
    NativeObject retVal = new NativeObject();
    switch(slot) {
      case IN_PAGE:
        // Rhino's put takes the target object twice, as the holder and as the start of the lookup.
        retVal.put("type", retVal, "in page");
        retVal.put("index", retVal, index);
        if(count.isPresent()) {
          retVal.put("count", retVal, count.get());
        }
        break;
      case PREROLL:
        retVal.put("type", retVal, "preroll");
        // The enum name is lower-cased, so PrerollLocation.RAIL becomes "rail".
        retVal.put("location", retVal, prerollLocation.toString().toLowerCase());
        break;
      case OUTSTREAM:
        retVal.put("type", retVal, "outstream");
        break;
      case TABLET_INTERSTITIAL:
        retVal.put("type", retVal, "tablet interstitial");
        break;
      case TABLET_BANNER:
        retVal.put("type", retVal, "tablet banner");
        break;
      case APP_PRESTITIAL:
        retVal.put("type", retVal, "app prestitial");
        break;
      default:
        // Callers get null instead of a dictionary for a slot kind with no mapping here.
        return null;
    }
    return retVal;
  }

  private enum Slot {
    IN_PAGE,
    PREROLL,
    OUTSTREAM,
    TABLET_INTERSTITIAL,
    TABLET_BANNER,
    APP_PRESTITIAL
  }

  public enum PrerollLocation {
    FEATURED,
    INLINE,
    RAIL
  }
}
