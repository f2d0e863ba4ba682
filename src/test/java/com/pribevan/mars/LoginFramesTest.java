/*
 * Drives the login panel's frames through the SDK singletons and checks what the player sees and
 * what LoginMgr records. Most tests enable platform ids and open the panel with openPanel, then
 * click views by their id names. Logins, password changes and session checks finish later, so the
 * tests poll LoginMgr state or the last toast with waitFor instead of asserting at once. The
 * enabled platform list, the saved login info and the current session all live in singletons, so a
 * test that needs a logged-in player without a bound platform starts with oneClickLogin. Device
 * turns are made with Robolectric qualifiers, and frame history is driven through ViewMgr's switch
 * and back calls.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.view.FrameViewBase;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.rview.UJAccountBindingItemAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginFramesTest extends SdkTestBase {
    /**
     * Ids are only ever added to the enabled list, so calling this with none reopens the panel
     * with whatever is already enabled, as the later steps of several tests do. idle() runs the
     * queued UI work before the frame check, and the panel must land on FRAME_MAIN.
     */
    private void openPanel(Integer... platforms) {
        for (Integer platform : platforms)
            MarsDefines.GetEnabledPlatformList().add(platform);
        MarsPlatform.OpenLoginAccountPanel();
        idle();
        assertEquals(ViewMgr.FRAME_MAIN, ViewMgr.Instance().GetCurrentFrameID());
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
     * callers use this only after idle() has run.
     */
    private RecyclerView.ViewHolder listItem(int position) {
        RecyclerView list = view("list_menu");
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Enables platform 9 and taps the quick-login button. The trailing idle() lets the frames that
     * close after the login finish closing before the caller checks them.
     */
    private void oneClickLogin() throws InterruptedException {
        openPanel(9);
        click("btnQuickLogin");
        waitFor(() -> LoginMgr.Instance().GetLoginState() == LoginMgr.LoginState.LOGIN_SUCCESS);
        idle();
    }

    @Test
    public void loginPanelListsTheEnabledPlatforms() {
        // Three platforms are enabled but only two rows are listed, so one enabled platform takes
        // the quick-login slot and the list holds the rest. The rows come out as 9 then 1, not in
        // the order the ids were added.
        openPanel(1, 3, 9);
        assertTrue(ViewMgr.Instance().GetDialog().isShowing());
        assertEquals(str("platform_text_google"), ((TextView) view("textQuickLogin")).getText().toString());
        UJAccountBindingItemAdapter adapter = (UJAccountBindingItemAdapter) ((RecyclerView) view("list_menu")).getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals(9, adapter.getItem(0).platformID);
        assertEquals(1, adapter.getItem(1).platformID);
        // The label is read from the laid-out row at position 1, which is why listItem can be used
        // only after openPanel has run idle().
        assertEquals(str("platform_text_fb"), ((TextView) listItem(1).itemView.findViewById(com.talbedex.yewang.n1.main.R.id.textPlatformName)).getText().toString());
        assertEquals(str("view_login_main_btnSwitchAccount"), ((Button) view("btnSwitchAccount")).getText().toString());
        // imgDown exists only in the portrait layout; the landscape panel below has imgLeft
        // instead.
        assertNotNull(view("imgDown"));

        ViewMgr.Instance().SendMessageToViewMgr(0, null);
        idle();
        // The cast makes remove take the Integer object rather than an index, so id 3 is dropped
        // and not the entry at position 3.
        MarsDefines.GetEnabledPlatformList().remove((Integer) 3);
        // "+land" is added to the current qualifiers, so the reopened panel is inflated from the
        // landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        openPanel();
        // With only 1 and 9 enabled, the quick-login slot shows the guest label and the list keeps
        // a single row, which matches one platform taking the slot.
        assertEquals(str("platform_text_guest"), ((TextView) view("textQuickLogin")).getText().toString());
        assertEquals(1, ((RecyclerView) view("list_menu")).getAdapter().getItemCount());
        assertNotNull(view("imgLeft"));
        assertNull(view("imgDown"));
    }

    @Test
    public void oneClickLoginClosesTheFramesForTheGame() throws Exception {
        oneClickLogin();
        String playerID = LoginMgr.Instance().GetPlayerID();
        // A one-click player id is P followed by digits. Login info is saved, but no platform is
        // bound to it yet.
        assertTrue(playerID.matches("P\\d+"));
        assertTrue(LoginMgr.Instance().HasInfoForLogin());
        assertFalse(LoginMgr.Instance().IsBindAnyPlatform());
        assertTrue(framesClosed());
        // After the login, the game is sent MARS_PLATFORM_MSG_LOGIN_VIEW_CLOSE as well as having
        // the frames closed.
        assertTrue(gameGot("1", MarsPlatform.MARS_PLATFORM_MSG_LOGIN_VIEW_CLOSE));
    }

    @Test
    public void aNewLoginAsksBeforeReplacingTheSavedOne() throws Exception {
        oneClickLogin();
        String guest = LoginMgr.Instance().GetPlayerID();
        // Platform 3 is added while the one-click player is saved, so tapping the first row raises
        // the switch_account_warning_content alert first. After the alert, the saved info is still
        // there and the player id has not changed.
        openPanel(3);
        listItem(0).itemView.performClick();
        idle();
        assertEquals(str("switch_account_warning_content"), confirmAlert());
        waitFor(() -> LoginMgr.Instance().HasInfoForLogin());
        assertEquals(guest, LoginMgr.Instance().GetPlayerID());

        // Once platform 1 is bound to the player, the same tap raises ClearLoginInfoMessage
        // instead. The flow ends with the original player id in LoginMgr again.
        LoginMgr.Instance().RequestDispatcherSns(1, "fb-user-7");
        waitFor(() -> LoginMgr.Instance().IsBindAnyPlatform());
        openPanel();
        listItem(0).itemView.performClick();
        idle();
        assertEquals(str("ClearLoginInfoMessage"), confirmAlert());
        waitFor(() -> guest.equals(LoginMgr.Instance().GetPlayerID()));
    }

    @Test
    public void playerIdLoginChecksFormatsAndPassword() throws Exception {
        oneClickLogin();
        String playerID = LoginMgr.Instance().GetPlayerID();
        // The player gets a password so that it can later log in by player id.
        // ClearMarsInfoForLogin then drops the saved login, so the panel offers a fresh login.
        LoginMgr.Instance().ModifyMarsPassword("secret1", "secret1");
        waitFor(() -> framesClosed() && str("ModifyPasswordSuccess").equals(lastToast()));
        LoginMgr.Instance().ClearMarsInfoForLogin();

        openPanel(9);
        // btnSwitchAccount moves from the panel to the player id input frame.
        click("btnSwitchAccount");
        assertEquals(ViewMgr.FRAME_INPUT, ViewMgr.Instance().GetCurrentFrameID());
        assertEquals(str("pribevan_view_account_login_btnSend"), ((Button) view("btnSend")).getText().toString());
        EditText account = view("ipAccount"), password = view("ipPwd");
        // Both format checks are asserted straight after the click with no wait, so they run
        // locally. A two-character account fails the account format, and a five-character password
        // fails the password format.
        account.setText("ab");
        password.setText("secret1");
        click("btnSend");
        assertEquals(str("MailAPI_WrongAccountFormat"), lastToast());
        account.setText(playerID);
        password.setText("short");
        click("btnSend");
        assertEquals(str("PasswordFormatError"), lastToast());

        // Each tap flips the variation bits between visible and hidden password. Masking with
        // TYPE_MASK_VARIATION ignores the class bits that also sit in getInputType().
        click("btn_show_password");
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        click("btn_show_password");
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);

        // A well-formed but wrong password reaches the server and is refused. The LoginFail toast
        // arrives later, and the input frame stays open for another try.
        password.setText("wrong-pw");
        click("btnSend");
        waitFor(() -> str("LoginFail").equals(lastToast()));
        assertEquals(ViewMgr.FRAME_INPUT, ViewMgr.Instance().GetCurrentFrameID());

        // btnRootBack steps back to the panel. Reopening the input and sending the right password
        // logs in as the same player id and closes every frame.
        click("btnRootBack");
        assertEquals(ViewMgr.FRAME_MAIN, ViewMgr.Instance().GetCurrentFrameID());
        click("btnSwitchAccount");
        ((EditText) view("ipAccount")).setText(playerID);
        ((EditText) view("ipPwd")).setText("secret1");
        click("btnSend");
        waitFor(() -> LoginMgr.Instance().GetLoginState() == LoginMgr.LoginState.LOGIN_SUCCESS && framesClosed());
        assertEquals(playerID, LoginMgr.Instance().GetPlayerID());

        // Opening the input frame directly and pressing btnRootClose closes all frames, rather
        // than stepping back to the panel.
        ViewMgr.Instance().SwitchFrame(ViewMgr.FRAME_INPUT);
        idle();
        click("btnRootClose");
        assertTrue(framesClosed());
    }

    @Test
    public void modifyPasswordChecksThenChangesItAtTheServer() throws Exception {
        oneClickLogin();
        String playerID = LoginMgr.Instance().GetPlayerID();
        // The modify frame shows the logged-in player id as the account it changes.
        ViewMgr.Instance().SwitchFrame(ViewMgr.FRAME_MODIFY_QUICK_ACCOUNT);
        idle();
        assertEquals(playerID, ((TextView) view("textAccountValue")).getText().toString());
        EditText newPassword = view("ipNewPwd"), confirm = view("ipNewPwdConfirm");
        // Both rejections are asserted at once, with no wait. A password containing spaces fails
        // the new-password format, and a pair that differs fails the confirmation.
        newPassword.setText("a b c d e");
        confirm.setText("a b c d e");
        click("btnSend");
        assertEquals(str("NewPasswordFormatError"), lastToast());
        newPassword.setText("newpass1");
        confirm.setText("newpass2");
        click("btnSend");
        assertEquals(str("PasswordConfirmError"), lastToast());
        confirm.setText("newpass1");
        click("btnSend");
        waitFor(() -> framesClosed() && str("ModifyPasswordSuccess").equals(lastToast()));

        // The saved login is cleared and logins are tried by id. The wrong password fails and the
        // new one succeeds, which shows the change was stored at the server.
        LoginMgr.Instance().ClearMarsInfoForLogin();
        LoginMgr.Instance().LoginByPlayerIDWithPassword(playerID, "wrong-old");
        waitFor(() -> str("LoginFail").equals(lastToast()));
        LoginMgr.Instance().LoginByPlayerIDWithPassword(playerID, "newpass1");
        waitFor(() -> LoginMgr.Instance().GetLoginState() == LoginMgr.LoginState.LOGIN_SUCCESS);
    }

    @Test
    public void backKeyAsksOrStepsBackAndRotationRebuildsTheFrame() throws Exception {
        openPanel(9);
        // On the panel, back raises the closeLoginFrame alert; once it has been answered through
        // confirmAlert, all frames are closed.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        ViewMgr.Instance().GetDialog().dispatchKeyEvent(back);
        idle();
        assertEquals(str("closeLoginFrame"), confirmAlert());
        idle();
        assertTrue(framesClosed());

        // With this flag set, back from the input frame steps to FRAME_MAIN, and a second back
        // closes the frames with no alert in between. The flag is not reset here.
        MarsDefine.ENABLE_ANOTHER_PROMO_REVIEW_RULE = true;
        openPanel();
        click("btnSwitchAccount");
        ViewMgr.Instance().GetDialog().dispatchKeyEvent(back);
        idle();
        assertEquals(ViewMgr.FRAME_MAIN, ViewMgr.Instance().GetCurrentFrameID());
        ViewMgr.Instance().GetDialog().dispatchKeyEvent(back);
        idle();
        assertTrue(framesClosed());

        openPanel();
        FrameViewBase before = frame();
        // The two layout calls around the qualifier change give the view a portrait size and then
        // a landscape one. Afterwards frame() is a different object, still on FRAME_MAIN, built
        // from the landscape layout.
        before.GetView().layout(0, 0, 480, 800);
        RuntimeEnvironment.setQualifiers("+land");
        before.GetView().layout(0, 0, 800, 480);
        idle();
        assertNotEquals(before, frame());
        assertEquals(ViewMgr.FRAME_MAIN, ViewMgr.Instance().GetCurrentFrameID());
        assertNotNull(view("imgLeft"));
    }

    @Test
    public void steppingBackFindsEachEarlierFrameAsItWas() {
        // The player id login kept behind the panel outlives a rebuild of the panel.
        openPanel(9);
        // The input frame is left for the panel, and the panel is rebuilt. Back still returns to
        // the input frame, whose send button runs its account check on the empty field.
        click("btnSwitchAccount");
        ViewMgr.Instance().SwitchFrame(ViewMgr.FRAME_MAIN);
        idle();
        ViewMgr.Instance().ReCreateCurrentFrame(null);
        idle();
        ViewMgr.Instance().BackToPreviousFrame();
        idle();
        assertEquals(ViewMgr.FRAME_INPUT, ViewMgr.Instance().GetCurrentFrameID());
        click("btnSend");
        assertEquals(str("MailAPI_WrongAccountFormat"), lastToast());

        // Frames that a destroying switch took are built again, one step back at a time.
        ViewMgr.Instance().SwitchFrame(ViewMgr.FRAME_FAN_PAGE, true, true, true, null);
        idle();
        // Each back rebuilds one earlier frame: first the input frame, then the panel. After that,
        // ContainsPreviousFrames reports that no history is left.
        ViewMgr.Instance().BackToPreviousFrame();
        idle();
        assertEquals(ViewMgr.FRAME_INPUT, ViewMgr.Instance().GetCurrentFrameID());
        ViewMgr.Instance().BackToPreviousFrame();
        idle();
        assertEquals(ViewMgr.FRAME_MAIN, ViewMgr.Instance().GetCurrentFrameID());
        assertFalse(ViewMgr.Instance().ContainsPreviousFrames());

        // Turning the device in a page opened over the login goes back to the login as it was.
        ViewMgr.Instance().SwitchFrame(ViewMgr.FRAME_INPUT, new Object[]{"P1234"});
        MarsPlatform.OpenURL("https://cafe.example/game", true, "Cafe");
        idle();
        frame().GetView().layout(0, 0, 480, 800);
        RuntimeEnvironment.setQualifiers("+land");
        frame().GetView().layout(0, 0, 800, 480);
        idle();
        assertEquals(ViewMgr.FRAME_INPUT, ViewMgr.Instance().GetCurrentFrameID());
        assertEquals("P1234", ((EditText) view("ipAccount")).getText().toString());
    }

    @Test
    public void turningTheDeviceKeepsTheGameAndThePanel() {
        openPanel(9);
        // The copy keeps the activity's current settings and changes only the orientation.
        // game.configurationChange delivers it without recreating the activity, so MarsMain still
        // holds the same activity and the dialog stays on FRAME_MAIN.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        game.configurationChange(landscape);
        idle();
        assertSame(activity, game.get());
        assertFalse(activity.isDestroyed());
        assertSame(activity, MarsMain.Instance().GetActivity());
        assertTrue(ViewMgr.Instance().GetDialog().isShowing());
        assertEquals(ViewMgr.FRAME_MAIN, ViewMgr.Instance().GetCurrentFrameID());
    }

    @Test
    public void refusedSessionsChangeTheLoginState() throws Exception {
        // Before any login, CheckLoginState fails and shows PleaseLoginFirst.
        assertFalse(LoginMgr.Instance().CheckLoginState());
        assertEquals(str("PleaseLoginFirst"), lastToast());

        oneClickLogin();
        String firstSession = LoginMgr.Instance().GetSession();
        // A second one-click login gets a new session. Writing the first session back under
        // MarsSession makes the next request carry an old session, and the server's refusal moves
        // the state to DUPLICATE.
        LoginMgr.Instance().LoginByOneClickV2(109);
        waitFor(() -> !firstSession.equals(LoginMgr.Instance().GetSession()));
        com.pribevan.mars.core.common.Prefs.Instance().SetValue("MarsSession", firstSession);
        LoginMgr.Instance().ModifyMarsPassword("newpass1", "newpass1");
        waitFor(() -> LoginMgr.Instance().GetLoginState() == LoginMgr.LoginState.DUPLICATE);
        assertFalse(LoginMgr.Instance().CheckLoginState());
        assertEquals(str("IllegalSession"), lastToast());

        // A session the server has never issued moves the state to DIRTY instead, shown as
        // IllegalPasskey.
        com.pribevan.mars.core.common.Prefs.Instance().SetValue("MarsSession", "no-such-session");
        LoginMgr.Instance().ModifyMarsPassword("newpass1", "newpass1");
        waitFor(() -> LoginMgr.Instance().GetLoginState() == LoginMgr.LoginState.DIRTY);
        assertFalse(LoginMgr.Instance().CheckLoginState());
        assertEquals(str("IllegalPasskey"), lastToast());
    }

    @Test
    public void reportedErrorsReachTheServerLog() throws Exception {
        // With the second argument true, the message appears in server.ErrorLog(). The log is
        // polled because the entry arrives later.
        UjLog.LogErr("purchase went wrong", true);
        waitFor(() -> server.ErrorLog().contains("purchase went wrong"));
    }
}
