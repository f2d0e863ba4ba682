/*
 * Builds the activity once and checks that the UnityPlayer holds a white image under the splash
 * image, and that AppsFlyer records exactly one launch in its appsflyer-data preferences.
 */
package com.talbedex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.talbedex.yewang.n1.main.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The app's first start in this process: AppsFlyer starts tracking only once a process. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsSplashOverThePlayerAndStartsAppsFlyer() throws Exception {
        N1CSReceiver activity = Robolectric.buildActivity(N1CSReceiver.class).setup().get();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        ViewGroup player = N1CSReceiverTest.player(activity);
        assertTrue(player instanceof UnityPlayer);
        // Two ImageView children: white at index 0 underneath, splash at index 1 on top.
        assertEquals(2, player.getChildCount());
        assertEquals(R.drawable.white, shadowOf(((ImageView) player.getChildAt(0)).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.splash, shadowOf(((ImageView) player.getChildAt(1)).getBackground()).getCreatedFromResId());
        // The resources package's drawable ids must equal the app's own R ids.
        assertEquals(com.pribevan.swordand.resources.R.drawable.splash, R.drawable.splash);
        assertEquals(com.pribevan.swordand.resources.R.drawable.white, R.drawable.white);

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        // AppsFlyer writes its count off the main thread. This polls up to 100 times with 50 ms
        // sleeps, advancing the main looper one second each pass so delayed posts also run.
        for (int i = 0; i < 100 && !prefs.contains("appsFlyerCount"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(1, prefs.getInt("appsFlyerCount", 0));
        // The dev key string must appear among the saved properties AppsFlyer was started with.
        assertTrue(prefs.getString("savedProperties", "").contains("YOUR_APPSFLYER_DEV_KEY"));
    }
}
