package com.solvalor.barcelona.ads;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.welvotec.library.logging.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns an ad path (or section titles) into the sck, ck and imp targeting values; each stays
 * absent unless buildAdParams assigns it.
 */
public class AdPathParams implements Serializable{

  public static final long serialVersionUID = 1L;

  public static final String BASE = "base";
  public static final String PARENT = "parent";
  public static final String GRANDPARENT = "grandparent";

  private Optional<ImmutableList<String>> sck = Optional.absent();
  private Optional<String> ck = Optional.absent();
  private Optional<String> imp = Optional.absent();

  private Type type;
  private Map<String, Optional<String>> sectionTitles;
  private Map<String, Optional<List<String>>> adPaths;

  public AdPathParams() {
    // Construct empty ad path params
  }

  /**
   * Convenience form that supplies only the BASE entry, so parent and grandparent lookups return
   * null and the fallbacks skip them.
   */
  public AdPathParams(Optional<List<String>> adPath, Optional<String> sectionTitle, Type type) {
    Map<String, Optional<List<String>>> adPathMap = new HashMap<>();
    adPathMap.put(BASE, adPath);
    Map<String, Optional<String>> sectionTitleMap = new HashMap<>();
    sectionTitleMap.put(BASE, sectionTitle);
    this.sectionTitles = sectionTitleMap;
    this.adPaths = adPathMap;
    this.type = type;
    buildAdParams();
  }

  /**
   * The maps are kept as given, not copied; a null map or null type makes buildAdParams throw
   * here.
   */
  public AdPathParams(Map<String, Optional<String>> sectionTitles, Map<String, Optional<List<String>>> adPaths, Type type) {
    this.sectionTitles = sectionTitles;
    this.adPaths = adPaths;
    this.type = type;
    buildAdParams();
  }

  /**
   * Selects which ad path (or section titles) the ad params are built from.
   */
  public enum Type {
    TOP_LEVEL_SECTION,
    SUBSECTION,
    SUB_SUBSECTION,
    PRESTITIAL
  }


  /**
   * Add the segmented ad path parameters (sck, ck and imp) to the custom params dictionary with the appropriate keys.
   * Only values that are present are added.
   *
   * @param customParams a dictionary of custom ad parameters.
   */
  public void applyAdPathParameters(Map<String, Object> customParams) {
    if(sck.isPresent()) {
      customParams.put("sck", sck.get());
    }
    if(ck.isPresent()) {
      customParams.put("ck", ck.get());
    }
    if(imp.isPresent()) {
      customParams.put("imp", imp.get());
    }
  }

  /**
   * Collects the ck and sck values into an array of all the target segment values.
   *
   * @return a collection of the trimmed ck and sck values. An empty collection if no
   * ad targeting parameters have been defined
   */
  public String[] getCategories() {
    // ck comes first, followed by the sck values in path order, all trimmed.
    ArrayList<String> categories = new ArrayList<>();
    if(ck.isPresent()) {
      categories.add(ck.get().trim());
    }
    if(sck.isPresent()) {
      sck.get().iterator().forEachRemaining(slot -> categories.add(slot.trim()));
    }

    if (categories.size() > 0) {
      return categories.toArray(new String[categories.size()]);
    }
    return new String[]{};
  }

  /**
   * Depending on the type set, build the ad path params with the provided AdPath or the section title.
   * Defaults to no AdPathParams initialization if value cannot be set.
   */
  private void buildAdParams() {
    // Missing keys give null rather than absent, which is why every branch below checks both null
    // and isPresent.
    Optional<List<String>> base = adPaths.get(BASE);
    Optional<List<String>> parent = adPaths.get(PARENT);
    Optional<List<String>> grandparent = adPaths.get(GRANDPARENT);

    // Deeper section types try more ancestors before falling back to section titles: SUBSECTION
    // adds parent, SUB_SUBSECTION adds parent then grandparent.
    switch (type) {
      case TOP_LEVEL_SECTION:
      case PRESTITIAL:
        if (base != null && base.isPresent()) {
          assignAdParamValuesFromAdPath(base.get());
        } else {
          assignAdParamValuesFromAdPath(buildAdPathFromSectionTitles());
        }
        break;
      case SUBSECTION:
        if (base != null && base.isPresent()) {
          assignAdParamValuesFromAdPath(base.get());
        } else if (parent != null && parent.isPresent()) {
          assignAdParamValuesFromAdPath(parent.get());
        } else {
          assignAdParamValuesFromAdPath(buildAdPathFromSectionTitles());
        }
        break;
      case SUB_SUBSECTION:
        if (base != null && base.isPresent()) {
          assignAdParamValuesFromAdPath(base.get());
        } else if (parent != null && parent.isPresent()) {
          assignAdParamValuesFromAdPath(parent.get());
        } else if (grandparent != null && grandparent.isPresent()) {
          assignAdParamValuesFromAdPath(grandparent.get());
        } else {
          assignAdParamValuesFromAdPath(buildAdPathFromSectionTitles());
        }
      default:
        //No ad path param initialized. Unknown type set.
    }
  }

  /**
   * Assigns the ck, sck and imp values from the component order they are in the ad path.
   * @param adPath the list of component order used in the ad path
   */
  private void assignAdParamValuesFromAdPath(List<String> adPath) {
    // An empty path throws on get(0) before any field is set, so all three values stay absent and
    // the failure is only logged.
    try {
      // For a one-element path ["news"], ck and imp are both "news" and sck stays absent.
      ck = Optional.of(adPath.get(0));
      sck = getSckValues(adPath);
      imp = Optional.of(adPath.get(adPath.size() - 1));
    } catch (IndexOutOfBoundsException exception) {
      Log.exception(exception, "AdPathParams: Valid ad path params are expected to contain at least one value");
    }
  }

  // Every segment after the first one
  private Optional<ImmutableList<String>> getSckValues(List<String> adPath) {
    // For ["news", "local", "city"], sck is ["local", "city"], ck is "news" and imp is "city".
    if (adPath.size() > 1) {
      return Optional.of(ImmutableList.copyOf(adPath.subList(1, adPath.size())));
    }
    return Optional.absent();
  }

  // Ordered grandparent, parent, base
  private List<String> buildAdPathFromSectionTitles() {
    // Each present title is inserted at index 0, so adding base, then parent, then grandparent
    // leaves them in grandparent, parent, base order.
    List<String> adPathParams = new ArrayList<>();
    Optional<String> base = sectionTitles.get(BASE);
    Optional<String> parent = sectionTitles.get(PARENT);
    Optional<String> grandparent = sectionTitles.get(GRANDPARENT);

    if (base != null && base.isPresent()) {
      adPathParams.add(0, canonicalizeSectionTitle(base.get()));
    }
    if (parent != null && parent.isPresent()) {
      adPathParams.add(0, canonicalizeSectionTitle(parent.get()));
    }
    if (grandparent != null && grandparent.isPresent()) {
      adPathParams.add(0, canonicalizeSectionTitle(grandparent.get()));
    }

    return adPathParams;
  }

  private String canonicalizeSectionTitle(String title) {
    // Lowercases, trims, then turns inner spaces into hyphens: " Local News " becomes
    // "local-news".
    return title.toLowerCase().trim().replaceAll(" ", "-");
  }
}
