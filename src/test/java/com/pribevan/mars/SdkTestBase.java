/*
 * Gives each SDK test a freshly built game activity and a running MarsServer, plus helpers that
 * drive and inspect the UI. Before each test it nulls the static _instance field of every listed
 * SDK class by reflection, empties two static lists and resets two flags, so no earlier test's
 * state carries over. Only after that does it build the activity, then start the server at the URL
 * taken from the activity's string resources. The helpers pump the main looper so work posted from
 * other threads runs, and read results from dialogs, toasts, the current frame and log lines under
 * the Unity tag.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.view.FrameViewBase;
import com.pribevan.mars.view.ViewMgr;
import com.talbedex.util.N1CSReceiver;
import com.talbedex.yewang.n1.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import marsserver.MarsServer;

/**
 * The game activity running with the Mars server stand-in, as the game's scripts find them. The
 * SDK's singletons are made anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Kept alongside the activity so subclasses can drive its lifecycle further if needed.
     */
    protected ActivityController<N1CSReceiver> game;
    protected N1CSReceiver activity;
    protected MarsServer server;

    /**
     * Class names relative to com.pribevan. Each must declare a static field named _instance, or
     * Class.forName or getDeclaredField throws and every test in a subclass fails during setup.
     */
    private static final String[] SINGLETONS = {
            "mars.core.MarsMain", "mars.core.common.Prefs", "mars.core.plugin.PluginBase", "mars.core.common.utils.UjAlertDialog",
            "mars.core.common.utils.WaitProgress", "mars.view.ViewMgr", "mars.view.SwitchUILanguage", "mars.core.LoginMgr",
            "mars.platform.PlatformMgr", "mars.platform.TelephoneVerifyPlatform", "mars.net.NetMgr", "mars.GoogleIAB.GoogleIABPlugin",
            "mars.OneStore.UJOneStoreInterface", "ujonestoreinterface.OneStore.UJOneStorePlugin", "ujonestoreinterface.OneStore.OneStorePlatform"};

    @Before
    public void startGameAndServer() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName("com.pribevan." + name).getDeclaredField("_instance");
            field.setAccessible(true);
            // The null receiver works because the fields are static, so each test starts without
            // the previous test's singleton objects.
            field.set(null, null);
        }
        // These lists are static and tests add to them, as openPanel does, so they are emptied
        // here before the activity reads them.
        MarsDefines.GetEnabledPlatformList().clear();
        MarsDefines.GetFanPageMenuList().clear();
        MarsDefine.ENABLE_ANOTHER_PROMO_REVIEW_RULE = false;
        MarsDefine.USE_PRIBEVAN_FACEBOOK = false;
        // setup() runs the activity through create, start and resume before the test body runs.
        game = Robolectric.buildActivity(N1CSReceiver.class).setup();
        activity = game.get();
        // Started after the activity because the server URL is read from the activity's resources.
        server = MarsServer.Start(activity.getString(R.string.mars_server_url));
    }

    @After
    public void stopServer() {
        // Stopped after every test so the next test's startGameAndServer can start its own server.
        server.Stop();
    }

    /** Runs the UI thread until the condition holds (replies come from the network thread). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times with a 20 ms sleep, about five seconds in all. Each pass idles the
        // main looper so tasks posted from other threads run, and the loop stops early once the
        // condition holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs anything posted after the final check, and the assert turns a timeout
        // into a test failure instead of a silent return.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The next activity started of that class; others started before it are passed over. */
    protected static Intent started(Class<?> activityClass) throws InterruptedException {
        // One-element array because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each intent read here is removed from the queue, so non-matching ones, including
            // those with no component, are lost to later calls. The loop stops at the first match,
            // so later intents stay queued.
            for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activityClass.getName()))
                    found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String str(String name) {
        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException, so a misspelled name fails the test.
        Integer id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "string", RuntimeEnvironment.getApplication().getPackageName());
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static FrameViewBase frame() {
        return ViewMgr.Instance().GetCurrentFrame();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(String idName) {
        // The cast is unchecked: asking for the wrong view type throws ClassCastException where
        // the caller uses the result.
        return (T) frame().GetComponent(idName);
    }

    protected static void click(String idName) {
        // Idles after the click so work the click handler posts has already run when this returns.
        view(idName).performClick();
        idle();
    }

    /** Confirms the alert on show: the latest, or the latest whose message has that part. */
    protected static String confirmAlert(String... part) {
        // Walks from the newest shown dialog backwards, skipping anything that is not an
        // AlertDialog or is no longer showing. Only part[0] is matched; further arguments are
        // ignored.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing())
                continue;
            String message = shadowOf((AlertDialog) dialog).getMessage().toString();
            if (part.length > 0 && !message.contains(part[0]))
                continue;
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            return message;
        }
        // Reached when no showing alert matches, which fails the test.
        throw new AssertionError("no alert");
    }

    protected static boolean framesClosed() {
        Dialog dialog = ViewMgr.Instance().GetDialog();
        // True only when no frame is current (ID 0) and the manager's dialog is hidden.
        return ViewMgr.Instance().GetCurrentFrameID() == 0 && !dialog.isShowing();
    }

    /** Whether the game got this SDK message (handler, message id, and these args) through Unity. */
    protected static boolean gameGot(String handler, String msgID, String... args) {
        // For example, gameGot("2", "M", "a", "b") expects the prefix
        // {"handler":"2","msgID":"M","args":["a","b"]}. With no args, only the handler and msgID
        // part is built, so a message with any args matches. Args are joined without escaping.
        String expected = "{\"handler\":\"" + handler + "\",\"msgID\":\"" + msgID + "\"";
        if (args.length > 0)
            expected += ",\"args\":[\"" + String.join("\",\"", args) + "\"]}";
        // A match is any Unity-tag log line that begins with GAME_OBJECT.GAME_METHOD( followed by
        // the expected text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.startsWith(MarsMain.GAME_OBJECT + "." + MarsMain.GAME_METHOD + "(" + expected))
                return true;
        return false;
    }
}
