/*
 * Runs the ad rules written in JavaScript through Rhino and turns their output into DFPAd objects.
 * create builds the single instance once; before that, sharedInstance returns null. The
 * constructor loads AdLogic.js from the app assets into one shared scope, which canonicalize and
 * makeAd then reuse by calling its functions by name. makeAd sends an AdInput to the script's
 * adLogic function, then reads back the ad unit id, a list of targeting parameters and a list of
 * sizes. It merges repeated parameter names into lists before applying any ad path parameters.
 */
package com.solvalor.barcelona.ads;

import com.google.android.gms.ads.AdSize;
import com.google.common.base.Optional;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

public final class AdLogic {
    /**
     * Global function names that AdLogic.js must define in the shared scope.
     */
    private static final String JS_CANONICALIZE_FUNCTION_NAME = "canonicalize";
    private static final String JS_AD_LOGIC_FUNCTION_NAME = "adLogic";
    private static final String JS_VIDEO_AD_TAG_FUNCTION_NAME = "videoAdURL";
    private static final String JS_FILE_NAME = "AdLogic.js";

    private static AdLogic sharedInstance;
    public static AdLogic sharedInstance() { return AdLogic.sharedInstance; }
    /**
     * A second call throws IllegalStateException instead of replacing the existing instance.
     */
    public static AdLogic create() {
        if (AdLogic.sharedInstance != null) {
            throw new IllegalStateException("Attempt to create a AdLogic instance, but one already exists");
        }
        AdLogic.sharedInstance = new AdLogic();
        return AdLogic.sharedInstance;
    }

    private org.mozilla.javascript.Context  context;
    private org.mozilla.javascript.ScriptableObject     scope;

    private AdLogic() {
        // Context.enter binds the context to the current thread, and every later call reuses this
        // same context and scope.
        this.context = org.mozilla.javascript.Context.enter();
        // Level -1 makes Rhino interpret the script instead of compiling it to JVM bytecode, which
        // Android cannot load.
        this.context.setOptimizationLevel(-1);
        this.scope = this.context.initStandardObjects();

        // Read and evaluation errors are only logged. The instance is still created, so a missing
        // function shows up later, when a call casts the scope lookup to Function.
        try (InputStreamReader reader = new InputStreamReader(BarcelonaApplication.getApplication().getAssets().open(JS_FILE_NAME))) {
            this.context.evaluateReader(this.scope, reader, JS_FILE_NAME, 1, null);
        }
        catch (IOException e) {
            Log.exception(e, "Error reading %s", JS_FILE_NAME);
        }
        catch (Exception e) {
            Log.exception(e, "Error setting up AdLogic");
        }
    }

    public String canonicalize(String inputString) {
        Function function = (Function) this.scope.get(JS_CANONICALIZE_FUNCTION_NAME, this.scope);
        Object output = function.call(this.context, this.scope, this.scope, new Object[]{inputString});
        // Context.toString applies JavaScript string conversion to whatever the script returned.
        return Context.toString(output);
    }


    /**
     * Throws ClassCastException if the script result lacks the expected shapes: an object with a
     * string adUnitID, arrays parameters and sizes, and numeric width and height.
     */
    public DFPAd makeAd(AdInput adInput, boolean manuallyRecordImpressions) {
        HashMap<String, Object> targeting_hash = new HashMap<String, Object> ();
        NativeObject nativeObjectAdInput = adInput.getNativeDictionary(this.context, this.scope);

        Function adLogicFunction = (Function)this.scope.get(JS_AD_LOGIC_FUNCTION_NAME, this.scope);
        Object nativeObjectRawAd = adLogicFunction.call(this.context, this.scope, this.scope, new Object[]{nativeObjectAdInput});

        NativeObject nativeObjectAdSpecs = (NativeObject)nativeObjectRawAd;
        String adUnitID = (String)nativeObjectAdSpecs.get("adUnitID", this.scope);
        NativeArray arrayNativeObjectParameters = (NativeArray)nativeObjectAdSpecs.get("parameters", this.scope);
        Object[] nativeObjectParametersArrayIndexes = arrayNativeObjectParameters.getIds();
        for (Object index : nativeObjectParametersArrayIndexes) {
            NativeObject nativeObjectParams = (NativeObject)arrayNativeObjectParameters.get(index);

            String name_str = "";
            String value_str = "";

            // Accepts two shapes: {name:"pos", value:"top"} and {pos:"top"} both give pos=top. Any
            // other shape is logged, and its empty name and value then trigger the second log
            // below.
            if (nativeObjectParams.getIds().length == 2 && nativeObjectParams.containsKey("name") && nativeObjectParams.containsKey("value")) {
                name_str = (String)nativeObjectParams.get("name");
                value_str = (String)nativeObjectParams.get("value");
            }
            else if (nativeObjectParams.getIds().length == 1) {
                name_str = (String) nativeObjectParams.getIds()[0];
                value_str = (String) nativeObjectParams.get(name_str);
            }
            else {
                Log.exception(new RuntimeException("Unexpected param dictionary in javascript ad"), "Unexpected param dictionary in javascript ad");
            }

            // Pairs with an empty name or value are dropped rather than added to the targeting.
            if (!name_str.isEmpty() && !value_str.isEmpty()) {
                // The first value for a name is stored as a String. A repeat turns it into a list,
                // so pos=top then pos=bottom gives ["top","bottom"], and a third value is appended
                // to that list.
                if (!targeting_hash.containsKey(name_str)) {
                    targeting_hash.put(name_str, value_str);
                }
                else {
                    ArrayList<String> value_vec = new ArrayList<>();
                    Object value_obj = targeting_hash.get(name_str);
                    if (value_obj instanceof String) {
                        value_vec.add((String) value_obj);
                    } else if (value_obj instanceof List) {
                        value_vec.addAll((List) value_obj);
                    }
                    value_vec.add(value_str);
                    targeting_hash.put(name_str, value_vec);
                }
            }
            else {
                Log.exception(new RuntimeException("Unexpected param dictionary in javascript ad"),"Unexpected param dictionary in javascript ad");
            }
        }
        NativeArray arrayNativeAdSizes = (NativeArray)nativeObjectAdSpecs.get("sizes", this.scope);
        List<AdSize> adSizes_list = new ArrayList<AdSize>(arrayNativeAdSizes.size());

        for (NativeObject nativeAdSize : (Iterable<NativeObject>)arrayNativeAdSizes) {
            // JavaScript numbers arrive as Double, and intValue drops any fraction, so 300.0
            // becomes 300 and 300.7 also becomes 300.
            int width = ((Double)nativeAdSize.get("width", this.scope)).intValue();
            int height = ((Double)nativeAdSize.get("height", this.scope)).intValue();
            adSizes_list.add(new AdSize(width, height));
        }

        // Applied after the script's parameters, so these operate on the finished targeting map.
        if (adInput.getAdPathParams().isPresent()){
            adInput.getAdPathParams().get().applyAdPathParameters(targeting_hash);
        }

        return new DFPAd(adUnitID, targeting_hash, manuallyRecordImpressions, adSizes_list.toArray(new AdSize[adSizes_list.size()]));
    }
}
