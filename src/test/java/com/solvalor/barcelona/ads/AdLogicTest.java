/*
 * Checks how AdLogic.sharedInstance().makeAd turns an AdInput (an index, story or prestitial slot
 * plus an optional AdPathParams) into a DFPAd, by comparing its ad unit id, custom targeting map
 * and sizes. The AdLogic.js asset is also evaluated directly in Rhino, so that its videoAdURL can
 * be checked against a VideoAd built from a story ad's targeting. Other tests drive DFPAd loading
 * and InterstitialAdHelper through the main looper, after fetching the app configuration from
 * NewsApiServer. Robolectric's shadow clock is used to make the prestitial miss its time.
 */
package com.solvalor.barcelona.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdSize;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.requests.Host;

import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import newsapi.NewsApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** AdLogic.js (assets) run by AdLogic under Rhino, from the AdInputs that DFPAdGenerator builds. */
@RunWith(RobolectricTestRunner.class)
public class AdLogicTest {

    /**
     * Turns the ad's sizes into their "WxH" strings in the ad's order, so they compare with plain
     * string lists.
     */
    private static List<String> sizes(DFPAd ad) {
        List<String> sizes = new ArrayList<>();
        for (AdSize size : ad.getAdSizes()) {
            sizes.add(size.toString());
        }
        return sizes;
    }

    /**
     * Builds the story ad used by two tests. The slot (2, 4) comes back as pos "2" and expm "4".
     * The first section gives ck and the second gives sck, and the tags give smc. With no ad path,
     * the unit path is built from the sections: "/1234/bcn_app/news/city-hall".
     */
    private static DFPAd storyAd() {
        return AdLogic.sharedInstance().makeAd(AdInput.makeStory("1234", "bcn_app", AdSlot.createInPageAdSlot(2, 4),
                new String[]{"News", "City Hall"}, new String[]{"Transit", "Budget 2024"}, "story-1",
                Optional.of("Jane Doe"), Optional.<AdPathParams>absent()), false);
    }

    @Test
    public void aSectionIndexSlotGetsItsAdUnitTargetingAndSizes() {
        // A SUBSECTION path with the levels news and local: its levels are appended to the unit
        // id, giving ".../news/local".
        AdPathParams adPath = new AdPathParams(Optional.of(Arrays.asList("news", "local")), Optional.of("Local"),
                AdPathParams.Type.SUBSECTION);
        // An in-page slot at position 0 gives loc "top" and pos "0", with the sizes 320x50 and
        // then 300x250.
        DFPAd ad = AdLogic.sharedInstance().makeAd(
                AdInput.makeIndex("1234", "bcn_app", AdSlot.createInPageAdSlot(0), Optional.of(adPath)), true);

        assertEquals("/1234/bcn_app/news/local", ad.getAdUnitId());
        // the section's ad path is applied last: sck as a list, imp its last level
        assertEquals(ImmutableMap.builder().put("nk", "1234").put("pr", "bcn").put("page", "index").put("loc", "top")
                .put("pos", "0").put("ck", "news").put("sck", ImmutableList.of("local")).put("imp", "local").build(),
                ad.getCustomTargetings());
        assertEquals(Arrays.asList("320x50", "300x250"), sizes(ad));

        // The load result is delivered through the main looper, so the looper is idled before
        // isLoaded is read.
        ad.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isLoaded());
    }

    @Test
    public void aStorySlotGetsItsAdUnitTargetingAndSizes() {
        DFPAd ad = storyAd();

        // A story slot gets loc "bottom" and only 300x250, unlike the two sizes of the index slot.
        assertEquals("/1234/bcn_app/news/city-hall", ad.getAdUnitId());
        // the tags, one {smc: tag} entry each in the script's answer, are gathered into one list
        assertEquals(ImmutableMap.builder().put("nk", "1234").put("pr", "bcn").put("page", "story").put("loc", "bottom")
                .put("pos", "2").put("expm", "4").put("ck", "news").put("sck", "city-hall")
                .put("smc", Arrays.asList("transit", "budget-2024")).put("aid", "story-1").put("author", "jane-doe").build(),
                ad.getCustomTargetings());
        assertEquals(Arrays.asList("300x250"), sizes(ad));
    }

    @Test
    public void canonicalizeAndVideoAdURLGiveWhatTheirCallersExpect() throws Exception {
        // Leading and trailing spaces go, letters are lowercased and the "&" between words
        // collapses into one hyphen: " Arts & Life " becomes "arts-life".
        assertEquals("arts-life", AdLogic.sharedInstance().canonicalize(" Arts & Life "));

        // a story ad's targeting, read back by VideoAd, makes the VAST tag of its video preroll
        VideoAd video = new VideoAd(storyAd().getCustomTargetings());
        // Rhino evaluates only with a Context entered on this thread. The finally block exits it
        // even when an assertion fails, so it does not stay entered after this test.
        Context context = Context.enter();
        try {
            ScriptableObject scope = context.initStandardObjects();
            // Evaluating the asset defines its top-level functions in scope. videoAdURL is then
            // looked up there as a Function and called with the VideoAd's targeting turned into a
            // native script object.
            context.evaluateReader(scope, new InputStreamReader(RuntimeEnvironment.getApplication().getAssets()
                    .open("AdLogic.js")), "AdLogic.js", 1, null);
            String url = Context.toString(((Function) scope.get("videoAdURL", scope)).call(context, scope, scope,
                    new Object[]{video.getNativeDictionary(context, scope)}));

            // The iu parameter is the URL-encoded unit path "/1234/bcn/news/city-hall", which
            // lacks the "_app" part of the display ad unit id.
            assertTrue(url, url.startsWith("https://pubads.g.doubleclick.net/gampad/ads?iu=%2F1234%2Fbcn%2Fnews%2Fcity-hall"
                    + "&sz=640x480&gdfp_req=1&output=vast&"));
            // cust_params holds only some of the targeting keys, in this order, and is encoded
            // once more as a whole. nk, pos, expm and smc do not appear in it.
            assertTrue(url, url.endsWith("&cust_params=" + URLEncoder.encode(
                    "pr=bcn&page=story&loc=bottom&ck=news&sck=city-hall&aid=story-1&author=jane-doe", "UTF-8")));
        } finally {
            Context.exit();
        }
    }

    @Test
    public void theAdEnvironmentTweakAndThePrestitialSlotShapeTheAd() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so makeAd below already sees "staging". That value adds
        // "_staging" to the unit path and an env key to the targeting.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.barcelona_tweak_ad_environment_key), "staging").commit();
        AdPathParams adPath = new AdPathParams(Optional.of(Arrays.asList("prestitial")), Optional.of("prestitial"),
                AdPathParams.Type.PRESTITIAL);
        // A prestitial slot gives loc "prestitial" and no pos key, with the single size 320x480.
        DFPAd ad = AdLogic.sharedInstance().makeAd(
                AdInput.makeIndex("1234", "bcn_app", AdSlot.createPrestitialAdSlot(0), Optional.of(adPath)), true);

        assertEquals("/1234/bcn_app_staging/prestitial", ad.getAdUnitId());
        // only single strings, as the interstitial's request bundle takes them
        assertEquals(ImmutableMap.builder().put("nk", "1234").put("pr", "bcn").put("page", "index")
                .put("loc", "prestitial").put("ck", "prestitial").put("imp", "prestitial").put("env", "staging").build(),
                ad.getCustomTargetings());
        assertEquals(Arrays.asList("320x480"), sizes(ad));
    }

    @Test
    public void aFailedLoadEndsLoadingSoTheAdCanReload() {
        // the stand-in refuses a request without an ad size
        DFPAd ad = new DFPAd("/1234/bcn_app/news", new HashMap<String, Object>(), true);
        // The ad has no targeting and no sizes, and its request fails. isLoading is already true
        // before the looper runs. Idling delivers the failure, which must clear isLoading as well
        // as leave isLoaded false.
        ad.loadAd();
        assertTrue(ad.isLoading());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isLoading());
        assertFalse(ad.isLoaded());
    }

    @Test
    public void theLaunchPrestitialShowsOnlyWhenItsAdLoadsInTime() throws Exception {
        // The configuration is fetched and awaited for up to 30 seconds while the server runs. The
        // server is stopped before any interstitial is asked for.
        NewsApiServer server = NewsApiServer.start();
        try {
            APIManager.INSTANCE.setHost(new Host(server.getBaseUrl(), "test-api-key"));
            APIManager.INSTANCE.fetchAppConfiguration().get(30, TimeUnit.SECONDS);
        } finally {
            server.stop();
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener count onFinishAd calls, because locals
        // it captures must be effectively final.
        final int[] finished = {0};
        OnAdStateListener listener = new OnAdStateListener() {
            public void onShowAd() {
            }

            public void onHideAd() {
            }

            public void onFinishAd() {
                finished[0]++;
            }
        };

        // The looper is idled at once, so the ad loads in time and a dialog shows. Dismissing that
        // dialog must report finish exactly once.
        InterstitialAdHelper inTime = new InterstitialAdHelper(activity);
        inTime.setAdStateListener(listener);
        inTime.displayInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prestitial = ShadowDialog.getLatestDialog();
        assertTrue(prestitial.isShowing());
        prestitial.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished[0]);

        // Here the clock moves on 6 seconds before the looper runs, so the deadline passes first.
        // No new dialog appears, since the latest one is still the first, yet finish is still
        // reported, which raises the count to 2.
        InterstitialAdHelper late = new InterstitialAdHelper(activity);
        late.setAdStateListener(listener);
        late.displayInterstitial();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prestitial, ShadowDialog.getLatestDialog());
        assertEquals(2, finished[0]);
    }
}
