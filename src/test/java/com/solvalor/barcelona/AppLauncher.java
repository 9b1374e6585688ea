package com.solvalor.barcelona;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvalor.barcelona.activities.MainActivity;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.requests.Host;

import newsapi.NewsApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here, without a device: the stand-in news API (stubs/newsapi) on 127.0.0.1, the
 * app pointed at it through APIManager.setHost, and the launcher activity under Robolectric. When
 * the main section's index has loaded, it prints the texts on screen. Not a test (no Test in its
 * name, so `mvn test` leaves it out): run it with  mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The server starts before the host is set and stops in the finally block, so a failed
        // launch still frees its port.
        NewsApiServer server = NewsApiServer.start();
        try {
            // This is set before the activity is built, so the app's first requests already go to
            // this server.
            APIManager.INSTANCE.setHost(new Host(server.getBaseUrl(), "launcher-key"));
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() takes the activity through create, start and resume, as a real launch would.
            Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            View screen = activity.getWindow().getDecorView();
            // Network and database work run on other threads and post back to the main looper;
            // once the list has rows, a few more rounds let the screen settle.
            for (int i = 0, settled = 0; i < 400 && settled < 20; i++, settled += listHasRows(screen) ? 1 : 0) {
                // A RecyclerView adds row views only when it is laid out. Without this measure and
                // layout, listHasRows would stay false. The loop stops after 400 rounds of at
                // least 25 ms, about 10 seconds. settled counts rounds that had rows, not rounds
                // in a row.
                screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                screen.layout(0, 0, 1080, 1920);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            System.out.println("The app against " + server.getBaseUrl() + " shows:");
            printTexts(screen);
        } finally {
            server.stop();
        }
    }

    /**
     * Searches depth first and is true as soon as any RecyclerView has a row view. The inside of a
     * RecyclerView is not searched further.
     */
    private static boolean listHasRows(View view) {
        if (view instanceof RecyclerView) {
            return ((RecyclerView) view).getChildCount() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (listHasRows(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A view that is not VISIBLE (GONE or INVISIBLE) skips its whole subtree. Empty texts are not
     * printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
