package com.solvalor.barcelona.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.persistence.model.Category;
import com.solvalor.barcelona.persistence.model.Content;
import com.solvalor.barcelona.persistence.model.MediaContentElement;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.StringRef;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

public class Util {
    /**
     * Background steps of future chains share this pool: it starts a thread when none is idle, as
     * a fresh executor per step did, and ends threads that stay idle for a minute.
     */
    public static final ExecutorService BACKGROUND_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Wraps a synchronous function so each apply submits it to onExecutorService, which turns a
     * Guava transform into one that runs the function off the calling thread.
     */
    public static <InputType, ReturnType> AsyncFunction<InputType, ReturnType> makeFunctionAsync(
            final Function<InputType, ReturnType> function,
            final ListeningExecutorService onExecutorService) {
        return new AsyncFunction<InputType, ReturnType>() {
            @Override public ListenableFuture<ReturnType> apply(final InputType input) throws Exception {
                return onExecutorService.submit(new Callable<ReturnType>() {
                    @Override public ReturnType call() throws Exception {
                        return function.apply(input);
                    }
                });
            }
        };
    }

    /**
     * Returns a new Future that applies the given function to the result from incomingFuture. The
     * transformation function will be executed asynchronously on the provided directExecutor.
     */
    public static <InputType, ReturnType> ListenableFuture<ReturnType> transformFutureAsync(
            ListenableFuture<InputType> incomingFuture,
            Function<InputType, ReturnType> function,
            ListeningExecutorService directExecutor) {
        // The transformation runs as an inner future on directExecutor; the shared background
        // executor only hands the input over.
        return Futures.transformAsync(
                incomingFuture, makeFunctionAsync(function, directExecutor), BACKGROUND_EXECUTOR);
    }

    /**
     * Pairs with unwrapOptionalFunction: filter with this first so that get() is never called on
     * an absent value.
     */
    public static <InputType> Predicate<Optional<InputType>> skipMissingFilter() {
        return new Predicate<Optional<InputType>>() {
            @Override public boolean apply(Optional<InputType> t) {
                return t.isPresent();
            }
        };
    }

    /**
     * Throws IllegalStateException on an absent Optional, so only apply it after
     * skipMissingFilter.
     */
    public static <InputType> Function<Optional<InputType>, InputType> unwrapOptionalFunction() {
        return new Function<Optional<InputType>, InputType>() {
            @Override
            public InputType apply(Optional<InputType> t) {
                return t.get();
            }
        };
    }

    /**
     * Truncates toward zero; at density 2.0, 5 pixels gives 2 dp.
     */
    public static int dpFromPixels(int pixels) {
        return (int) (pixels / BarcelonaApplication.getApplication()
                .getResources()
                .getDisplayMetrics().density);
    }

    /**
     * Truncates the scaled value; at density 1.5, 3 dp gives 4 pixels, not 4.5.
     */
    public static int pixelsFromDp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                BarcelonaApplication.getApplication().getResources().getDisplayMetrics());
    }

    public static void setMenuItemTint(MenuItem item, int color) {
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            // mutate() keeps the colour filter from spreading to other users of the same drawable
            // resource, which share state by default.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            item.setIcon(drawable);
        }
    }

    /**
     * Unlike setMenuItemTint this does not check for null, so a null drawable throws
     * NullPointerException.
     */
    public static Drawable setDrawableTint(Drawable drawable, int color) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return drawable;
    }

    public static void tintMenuIcons(Menu menu) {
        // In dark mode every icon is white whatever the configured navigation bar tint.
        int color = swapColoursForMode(ColorRef.NAVIGATION_BAR_TINT.get(), Color.WHITE);
        for (int i = 0; i < menu.size(); ++i) {
            setMenuItemTint(menu.getItem(i), color);
        }
    }

    public static void makeButtonRound(Button button, int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        button.setBackground(drawable);
    }

    /**
     * @param actionBar the ActionBar to be updated
     */
    public static void tintToolbarBackButton(ActionBar actionBar, Context context) {
        Drawable backButtonArrow;
        // The back arrow resource name differs below Lollipop; both branches must yield a drawable
        // or the indicator is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backButtonArrow = ContextCompat.getDrawable(context, R.drawable.abc_ic_ab_back_material);
        } else {
            backButtonArrow = ContextCompat.getDrawable(context, R.drawable.ic_menu_back);
        }
        if (backButtonArrow != null) {
            // Wrapping lets setTint work on older API levels, and mutate keeps the tint off the
            // shared arrow resource.
            backButtonArrow = DrawableCompat.wrap(backButtonArrow);
            DrawableCompat.setTint(backButtonArrow.mutate(), Util
                    .swapColoursForMode(ColorRef.NAVIGATION_BAR_TINT.get(), Color.WHITE));
            actionBar.setHomeAsUpIndicator(backButtonArrow);
        }

    }

    public static Point getDisplaySize() {
        WindowManager wm = (WindowManager) BarcelonaApplication.getApplication().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * @param light The colour to use when in light mode
     * @param dark  The colour to use when in dark mode
     * @return depending on what mode is set return either light or dark parameter
     */
    public static int swapColoursForMode(int light, int dark) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication());
        // Reads the preference on every call, so a mode change takes effect on the next call
        // without a restart. A missing key means light mode.
        if (preferences.getBoolean("DARK_MODE", false) == true) {
            return dark;
        }
        return light;
    }


    /**
     * @param light The colour to use when in light mode
     * @param dark  The colour to use when in dark mode
     * @return String depending on what mode is set return either light or dark parameter
     */
    public static String swapHtmlColoursForMode(String light, String dark) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication());
        if (preferences.getBoolean("DARK_MODE", false)) {
            return dark;
        }
        return light;
    }

    /**
     * Capitalizes the first letter of each word in a string, lowercases the rest of it
     *
     * @param input a string to format
     * @return the correctly capitalized string
     */
    public static String capFirstLetterOfEachWordInString(String input) {
        // Lowercases first, so "hELLO wORLD" becomes "Hello World". Only whitespace starts a new
        // word, so "o'neil-smith" becomes "O'neil-smith". Digits before a letter do not stop it
        // being capitalised: "3rd" becomes "3Rd". toLowerCase() uses the default locale.
        char[] array = input.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < array.length; i++) {
            if (!found && Character.isLetter(array[i])) {
                array[i] = Character.toUpperCase(array[i]);
                found = true;
            } else if (Character.isWhitespace(array[i])) { // You can add other chars here
                found = false;
            }
        }
        return String.valueOf(array);
    }

    /**
     * For a Content item, determines which category to display and returns the color of that category
     *
     * @param content The <code>Content</code> to process
     * @return The color that should be used for the background of the <code>Content</code> Category
     */
    public static int getCategoryBackgroundColorForContent(Content content) {
        final ImmutableList<ColorRef> categories = ColorRef.getCategoryBackgroundColors();
        // Only category level 0 is considered. Each failure path logs and falls back to the
        // default section background, so this never throws for unknown categories.
        Optional<String> bestCategory = Category.getCanonicalizedBackgroundColorName(content.getMainCategory(), 0);
        if (bestCategory.isPresent()) {
            for (ColorRef color : categories) {
                if (color.getKey().equalsIgnoreCase(bestCategory.get())) {
                    try {
                        return color.get();
                    } catch (IllegalArgumentException e) {
                        Log.exception(e, "Category: %s is missing from this target's CategoryLabelColors.plist for content: %s",
                                bestCategory.get(), content);
                        return ColorRef.SECTION_BACKGROUND_DEFAULT.get();
                    }
                }
            }
            Log.exception(new IllegalArgumentException(), "No categories in the target's CategoryLabelColors.plist matched category: %s for content item: %s",
                    bestCategory.get(), content);
            return ColorRef.SECTION_BACKGROUND_DEFAULT.get();
        } else {
            Log.exception(new IllegalArgumentException(), "No category can be determined for following piece of content: %s", content);
            return ColorRef.SECTION_BACKGROUND_DEFAULT.get();
        }
    }

    public static String getDebugObjectId(Object obj) {
        String s = Integer.toString(System.identityHashCode(obj));
        // Keeps the last four digits as a short label. The values are not unique, and a hash code
        // with fewer than four digits makes substring throw.
        return s.substring(s.length() - 4);
    }

    public static StateListDrawable getStateListDrawableForBackground(int pressed, int idle) {
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
        // The empty state set matches any state, so it must be added after the pressed state;
        // StateListDrawable uses the first match.
        sld.addState(new int[]{}, new ColorDrawable(idle));
        return sld;
    }

    public static String getAppVersion() {
        return String.format(Locale.CANADA, "%s %s", StringRef.PROPERTY_NAME.get(), "6.3.6");
    }

    public static String readAsset(Context context, String fileName, String charset) throws IOException {
        return readInputStream(context.getAssets().open(fileName), charset);
    }

    public static String readRawResource(Context context, int id, String charset) throws IOException {
        return readInputStream(context.getResources().openRawResource(id), charset);
    }

    /**
     * Closes the reader, and with it the stream, even when reading fails. Close failures are only
     * logged so they never hide the read result or its exception.
     */
    public static String readInputStream(InputStream inputStream, String charset) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);
        try {
            return CharStreams.toString(inputStreamReader);
        } finally {
            try {
                inputStreamReader.close();
            } catch (Throwable t) {
                Log.exception(t, "Ignored exception while closing input stream");
            }
        }
    }

    public static Optional<String> getWCMIdForUrl(HttpUrl url) {
        List<String> segments = url.pathSegments();
        if (segments.contains("wcm")) {
            try {
                // A "wcm" segment with nothing after it ends up in the catch and gives absent.
                // Only the first "wcm" is used.
                return Optional.of(segments.get(segments.indexOf("wcm") + 1));
            } catch (IndexOutOfBoundsException e) {
                Log.exception(e, "A story url containing a WCM id was in an unexpected format: %s", url.toString());
            }
        }
        return Optional.absent();
    }

    public static <T extends MediaContentElement> ImmutableList<T> getContentOfType(ImmutableList<MediaContentElement> mediaContentElements, Class<T> type) {
        return FluentIterable.from(mediaContentElements).filter(type).toList();
    }

    public static Optional<String> getDeeplinkStoryUrl(String inputStringUrl) {
        HttpUrl parsedUrl = HttpUrl.parse(inputStringUrl);
        if (parsedUrl == null) {
            return Optional.absent();
        }
        // Everything after the first "url" segment is rejoined with "/". For
        // /v1/url/news/local/story the result is "news/local/story". If "url" is the last segment,
        // there is no story path and the result is absent.
        if (parsedUrl.host().equals("api.newsfeed.example")) {
            List<String> segments = parsedUrl.pathSegments();
            if (segments.indexOf("url") != -1) {
                int pathStart = segments.indexOf("url") + 1;
                String queriedPath = "";
                while (pathStart < segments.size()) {
                    queriedPath = queriedPath + segments.get(pathStart) + "/";
                    pathStart++;
                }
                return queriedPath.isEmpty() ? Optional.<String>absent() : Optional.of(queriedPath.substring(0, queriedPath.length() - 1));
            } else {
                return Optional.absent();
            }
        }
        return Optional.absent();
    }

    public static boolean paperIsTabloid() {
        return StringRef.PAPER_TYPE.get().equals("Tabloid");
    }

    public static boolean paperIsPost() {
        return StringRef.PAPER_TYPE.get().equals("Post");
    }

    public static boolean paperIsBroadsheet() {
        return StringRef.PAPER_TYPE.get().equals("Broadsheet");
    }

    public static <ReturnType> ListenableFuture<ReturnType> callOnMainThread(Callable<ReturnType> task) {
        // On the main thread the task runs inline and its exception goes into the returned future
        // instead of propagating. From other threads it is queued on the main-thread executor.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            try {
                return Futures.immediateFuture(task.call());
            } catch (Throwable t) {
                return Futures.immediateFailedFuture(t);
            }
        } else {
            return BarcelonaApplication.getApplication().getMainThreadExecutor().submit(task);
        }
    }

    public static <T> Function<Throwable, T> throwInputFunction(){
        return new Function<Throwable, T>() {
            @Override
            public T apply(Throwable input) {
                // Rethrows unchecked exceptions as they are and wraps checked ones, so a caller
                // catching RuntimeException sees the original type where possible.
                if (input instanceof RuntimeException) {
                    throw (RuntimeException) input;
                }
                throw new RuntimeException(input);
            }
        };
    }

    /**
     * Gets the element with the given key from the specified map, or throws an {@link IllegalArgumentException} if it is not present.
     * @param map       the map to get the value from
     * @param key       the key to get
     * @param <K>       the static type of the key
     * @param <V>       the static type of the value
     * @return the element with the specified key from the supplied map
     */
    public static <K, V> V mapGetOrThrow(Map<K, V> map, K key) {
        // containsKey is checked rather than testing get() for null, so a key that is present but
        // mapped to null returns null instead of throwing.
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException("Requested a missing key from map: " + key);
        }
        return map.get(key);
    }

    public static <T> Function<T, Optional<T>> fromNullableFunction() {
        return new Function<T, Optional<T>>() {
            @Override
            public Optional<T> apply(T input) {
                return Optional.fromNullable(input);
            }
        };
    }

    /**
     * Get an Function<String, String> that appends a suffix to a string.
     * @param stringToAppend the string to append to the end of a function argument
     * @return a Function that, when applied to some input X, returns "X%s" % stringToAppend
     */
    public static Function<String, String> stringAppendFunction(final String stringToAppend) {
        return new Function<String, String>() {
            @Override
            public String apply(String input) {
                return input + stringToAppend;
            }
        };
    }

    public static String getPackageName(Context context) {
        try {
            // The lookup of this app's own package should not fail; if it does, the exception is
            // logged and turned into a RuntimeException.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.exception(e, "Couldn't get package name");
            throw new RuntimeException(e);
        }
    }

    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Chain a series of runnables to run in order as one of them.
     * @param runnableChain the runnables to run in series
     * @return a runnable that runs every runnable of the chain in order
     */
    public static Runnable chainRunnables(final List<Runnable> runnableChain) {
        return new Runnable() {
            @Override
            public void run() {
                for (Runnable runnable : runnableChain) {
                    runnable.run();
                }
            }
        };
    }

    /**
     * Get topic for current Flavor + Environment
     *
     * @return FirebaseTopic e.g. gdev_nationalpost_breaking-news
     */
    public static String getFirebaseTopic(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication());
        String env = preferences.getString(context.getString(R.string.barcelona_tweak_notifications_environment_key), "production");
        String envPrefix = "prod_";
        if (env.equals("development")){
            envPrefix = "gdev_";
        } else if (env.equals("staging")) {
            envPrefix = "gstage_";
        }
        String pushName = context.getString(R.string.push_name);
        if (pushName.equals("londonfreepress")){
            pushName = "lfpress";
        } else if (pushName.equals("starphoenix")) {
            pushName = "thestarphoenix";
        }
        return envPrefix + pushName + "_breaking-news";
    }

    /**
     * Subscribe user to a FirebaseTopic - unsubscribing from all other topics first
     */
    public static void subscribeFirebaseTopic(SharedPreferences preferences, String topicName){
        // The previous topic is dropped first so the device is in at most one stored topic.
        // Subscribe calls are not awaited; the name is stored right away.
        unsubscribeFirebaseTopic(preferences);

        FirebaseMessaging.getInstance().subscribeToTopic(topicName);
        storeFirebaseTopic(preferences, topicName);
        Log.d("FirebaseTopic: Subscribe to: " + topicName);
    }

    /**
     * Unsubscribe user from all FirebaseTopics
     */
    public static void unsubscribeFirebaseTopic(SharedPreferences preferences){
        String unsubscribeFrom = preferences.getString("subscribedTopicName", "");
        if (!unsubscribeFrom.equals("")) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(unsubscribeFrom);
        }
        // "breaking-news" is always dropped as well as the stored topic, so a subscription to that
        // bare name is cleared even if it was never stored.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("breaking-news");
        storeFirebaseTopic(preferences, "");
        Log.d("FirebaseTopic Unsubscribe from: " + unsubscribeFrom);
    }

    private static void storeFirebaseTopic(SharedPreferences preferences, String topicName){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("subscribedTopicName", topicName);
        editor.apply();
        Log.d("FirebaseTopic store value: " + topicName);
    }

    public static int handleStoryScroll(WebView webView, int scrollY, int canvasHeight) {
        // getContentHeight is in CSS pixels, so it is converted to device pixels before being
        // compared with scrollY.
        int contentHeightDp = webView.getContentHeight(); // needs to multiply by Resources.DisplayMetrics.density i.e. in dp
        int contentHeightPx = pixelsFromDp(contentHeightDp);

        int contentVisibleHeightPx = contentHeightPx - scrollY;
        return calculateScrolledBy(canvasHeight, contentVisibleHeightPx);
    }

    public static int handleSectionScroll(RecyclerView recyclerView, int dy, int canvasHeight) {
        // Unlike the story variant, dy is a scroll delta rather than an absolute offset.
        int contentVisibleHeight = recyclerView.computeVerticalScrollRange() - dy;
        return calculateScrolledBy(canvasHeight, contentVisibleHeight);
    }

    public static String getShareServiceName(String packageName) {

        switch (packageName) {
            case "com.facebook.android":
                return "facebook";
            case "com.twitter.android":
                return "twitter";
            case "com.google.android.gm":
                return "email";
            case "com.tumblr":
                return "tumblr";
            case "com.pinterest":
                return "pinterest";
            case "com.reddit":
                return "reddit";
            case "com.linkedin.android":
                return "linkedin";
        }
        return packageName;
    }

    /**
     * Gives the percentage of the remaining content that the canvas covers, capped at 100. A
     * canvas of 500 over 2000 visible px gives 25. Visible height of zero or less gives 100.
     */
    private static int calculateScrolledBy(int canvasHeightPx, float contentVisibleHeightPx) {
        int scrolledBy;
        if (canvasHeightPx <= contentVisibleHeightPx) {
            scrolledBy = (int) (((float) canvasHeightPx / contentVisibleHeightPx) * 100);
        } else {
            scrolledBy = 100;
        }
        return scrolledBy;
    }

}
