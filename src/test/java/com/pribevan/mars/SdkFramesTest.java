/*
 * Opens the SDK's other frames directly with ViewMgr.SwitchFrame, then checks their views, toasts,
 * web pages and the requests they make to the server object. open switches to a frame, runs idle()
 * and asserts the frame became current. loadedUrl reads what the frame's WebView was last told to
 * load. Tests that need a player call login first and wait for LOGIN_SUCCESS, because the server
 * answers later. Web page callbacks and file-chooser results are fed in by hand through
 * Robolectric shadows, in the order a real page or chooser would send them.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.Prefs;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.frame.UJFileChooserActivity;
import com.pribevan.mars.view.frame.UJWebBillingWebViewClient;
import com.pribevan.mars.view.rview.singledata.SingleUserCenterItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class SdkFramesTest extends SdkTestBase {
    private void login() throws InterruptedException {
        LoginMgr.Instance().LoginByOneClickV2(109);
        waitFor(() -> LoginMgr.Instance().GetLoginState() == LoginMgr.LoginState.LOGIN_SUCCESS);
    }

    /**
     * The frame check fails right here if SwitchFrame did not take effect, instead of failing
     * later on a missing view.
     */
    private void open(int frameID, Object... args) {
        ViewMgr.Instance().SwitchFrame(frameID, args);
        idle();
        assertEquals(frameID, ViewMgr.Instance().GetCurrentFrameID());
    }

    /**
     * Only reads views with the id name webview; the test web frame uses webView and reads its
     * shadow directly.
     */
    private static String loadedUrl() {
        return shadowOf((WebView) view("webview")).getLastLoadedUrl();
    }

    @Test
    public void phoneNumberIsBoundWithTheSmsCode() throws Exception {
        login();
        // With SDK language 23 the area spinner holds only Korea(+82). With 0 it holds four
        // entries, USA(+1) last, and the spinner is rebuilt on each open.
        UjTools.SetSDKLanguage(23);
        open(ViewMgr.FRAME_MOBILE_PHONE_VERTIFY);
        Spinner areas = view("spinner_Areacode");
        assertEquals(1, areas.getAdapter().getCount());
        assertEquals("Korea(+82)", areas.getAdapter().getItem(0));
        UjTools.SetSDKLanguage(0);
        open(ViewMgr.FRAME_MOBILE_PHONE_VERTIFY);
        areas = view("spinner_Areacode");
        assertEquals(4, areas.getAdapter().getCount());
        assertEquals("USA(+1)", areas.getAdapter().getItem(3));
        // Sending a code stays disabled until a code has been requested.
        assertFalse(view("btnPhoneVerfiySend").isEnabled());

        EditText number = view("ipPhoneNumber");
        // A number containing letters is rejected locally with a toast, and no SMS is recorded.
        number.setText("12ab");
        click("btnGetVertifyCode");
        assertEquals(str("phone_verify_format_prompt"), lastToast());
        // A valid number makes the server record one SMS, whose first space-separated field is the
        // number prefixed with +886.
        number.setText("912345678");
        click("btnGetVertifyCode");
        waitFor(() -> server.SentSms().size() == 1);
        waitFor(() -> view("btnPhoneVerfiySend").isEnabled());
        assertEquals("+886912345678", server.SentSms().get(0).split(" ")[0]);
        assertFalse(view("btnGetVertifyCode").isEnabled());
        // While the countdown runs, the button is disabled and its label is three digits and s,
        // from 170s to 189s; for example, "178s" matches.
        assertTrue(((Button) view("btnGetVertifyCode")).getText().toString().matches("1[78]\\ds"));
        // Re-enabling the button by hand shows that a second request during the countdown is still
        // refused, with phone_verify_code_is_running.
        view("btnGetVertifyCode").setEnabled(true);
        click("btnGetVertifyCode");
        assertEquals(str("phone_verify_code_is_running"), lastToast());

        // The code is the SMS's second field. The wrong code is chosen so it can never equal the
        // real one: 111111 when the real code is 000000, else 000000.
        String code = server.SentSms().get(0).split(" ")[1];
        ((EditText) view("ipVerifyCode")).setText(code.equals("000000") ? "111111" : "000000");
        click("btnPhoneVerfiySend");
        waitFor(() -> str("phone_verify_check_failed_prompt").equals(lastToast()));
        ((EditText) view("ipVerifyCode")).setText(code);
        click("btnPhoneVerfiySend");
        waitFor(() -> str("phone_verify_success").equals(lastToast()));
        // A correct code stores the bind flag in Prefs, marks user-center item 7 as linked, and
        // then closes the frames.
        assertTrue(Prefs.Instance().GetValue("TelephoneVerifyStoreBindStatus", false));
        assertTrue(new SingleUserCenterItem(7).getLinkStatus());
        idle();
        assertTrue(framesClosed());
    }

    @Test
    public void fanPageShowsThePlayerAndOpensItsPages() throws Exception {
        login();
        // The menu entries under keys 0 and 2 become the two rows, and the row at position 1
        // carries the URL put under key 2.
        MarsDefines.GetFanPageMenuList().put(0, "https://cafe.example/game");
        MarsDefines.GetFanPageMenuList().put(2, "https://fb.example/game");
        open(ViewMgr.FRAME_FAN_PAGE);
        String playerID = LoginMgr.Instance().GetPlayerID();
        assertEquals(playerID, ((TextView) view("textAccountValue")).getText().toString());
        assertEquals(str("text_guest"), ((TextView) view("textUserName")).getText().toString());
        assertEquals(View.VISIBLE, view("textWarningBar").getVisibility());
        // The copy button puts the shown player id on the system clipboard and confirms it with
        // the text_copy_account toast.
        click("btnCopyAccount");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(playerID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(str("text_copy_account"), lastToast());

        RecyclerView list = view("list_menu");
        assertEquals(2, list.getAdapter().getItemCount());
        View fbItem = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(str("platform_text_fb"), ((TextView) fbItem.findViewById(com.talbedex.yewang.n1.main.R.id.textItemName)).getText().toString());
        // Tapping the row opens FRAME_OPEN_URL on that row's URL, with the fan page title.
        fbItem.performClick();
        idle();
        assertEquals(ViewMgr.FRAME_OPEN_URL, ViewMgr.Instance().GetCurrentFrameID());
        assertEquals("https://fb.example/game", loadedUrl());
        assertEquals(str("title_fan_page"), ((TextView) view("textRootTitle")).getText().toString());
    }

    @Test
    public void openUrlLoadsInEitherLayoutAndCloses() {
        MarsPlatform.OpenURL("https://news.example/", true, "News");
        idle();
        assertEquals("https://news.example/", loadedUrl());
        assertEquals("News", ((TextView) view("textRootTitle")).getText().toString());
        int embeddedMargin = ((ViewGroup.MarginLayoutParams) ((View) view("webview").getParent()).getLayoutParams()).leftMargin;
        // A full-screen page hides the SDK icon and gives the WebView's container a smaller left
        // margin than the embedded page did; an empty title is accepted.
        MarsPlatform.OpenURL("https://full.example/", false, "");
        idle();
        assertEquals("https://full.example/", loadedUrl());
        assertEquals(View.INVISIBLE, view("imgRootUJIcon").getVisibility());
        assertTrue(embeddedMargin > ((ViewGroup.MarginLayoutParams) ((View) view("webview").getParent()).getLayoutParams()).leftMargin);
        click("btnRootClose");
        assertTrue(framesClosed());
    }

    @Test
    public void webBillingTitlesExitAndDeliveryOnClose() throws Exception {
        String[][] titles = {{"5", "title_custom_service"}, {"2", "title_news"}, {"8", "title_question_and_answer"}};
        // The second argument picks the title: 5, 2 and 8 map to their title strings, and 7 below
        // hides the title view.
        for (String[] title : titles) {
            open(ViewMgr.FRAME_WEB_BILLING, "https://pay.example/", title[0]);
            assertEquals(str(title[1]), ((TextView) view("textRootTitle")).getText().toString());
        }
        open(ViewMgr.FRAME_WEB_BILLING, "https://pay.example/", "7");
        assertEquals(View.INVISIBLE, view("textRootTitle").getVisibility());
        ViewMgr.Instance().SendMessageToViewMgr(0, null);
        idle();

        open(ViewMgr.FRAME_MAIN);
        // The extra set, role and name arguments go with the billing type 3, which shows
        // title_web_billing and loads the given URL.
        open(ViewMgr.FRAME_WEB_BILLING, "https://pay.example/", "3", "set1", "role1", "Hero");
        assertEquals(str("title_web_billing"), ((TextView) view("textRootTitle")).getText().toString());
        assertEquals("https://pay.example/", loadedUrl());
        UJWebBillingWebViewClient client = (UJWebBillingWebViewClient) shadowOf((WebView) view("webview")).getWebViewClient();
        // The close button is hidden from page start to page finish, so the frame cannot be closed
        // while a page is loading.
        client.onPageStarted(view("webview"), "https://pay.example/", null);
        assertEquals(View.INVISIBLE, view("btnRootClose").getVisibility());
        client.onPageFinished(view("webview"), "https://pay.example/");
        assertEquals(View.VISIBLE, view("btnRootClose").getVisibility());
        // Closing the billing frame returns to FRAME_MAIN, the frame beneath it, instead of
        // closing all frames.
        click("btnRootClose");
        assertEquals(ViewMgr.FRAME_MAIN, ViewMgr.Instance().GetCurrentFrameID());

        login();
        // A web payment is recorded for the player. Back on the billing frame raises closeWebview,
        // and once that alert is answered the server delivers the order for that set, role and
        // name exactly once.
        server.PayOnWeb(LoginMgr.Instance().GetPlayerID(), "gem_pack", "set1", "role1", "Hero");
        open(ViewMgr.FRAME_WEB_BILLING, "https://pay.example/", "3", "set1", "role1", "Hero");
        ViewMgr.Instance().GetDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(str("closeWebview"), confirmAlert());
        waitFor(() -> server.DeliveredOrders("set1", "role1", "Hero") == 1);
    }

    @Test
    public void pagesFileChooserHandsThePickedFile() {
        open(ViewMgr.FRAME_WEB_BILLING, "https://pay.example/", "3");
        WebView webview = view("webview");
        final List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = picked::add;
        // Describes a single-image pick. Its createIntent type is what reaches the system chooser,
        // checked through EXTRA_INTENT below.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        Uri receipt = Uri.parse("content://files/receipt.png");
        // The first pass answers RESULT_OK with the receipt, and the second answers
        // RESULT_CANCELED with no data. The callback gets an array holding the receipt, then null,
        // and the chooser activity finishes after each answer.
        for (Uri answer : new Uri[]{receipt, null}) {
            // Returning true from onShowFileChooser tells the WebView that the SDK owns the
            // callback and will call it.
            assertTrue(shadowOf(webview).getWebChromeClient().onShowFileChooser(webview, callback, params));
            idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(UJFileChooserActivity.class.getName(), started.getComponent().getClassName());
            UJFileChooserActivity chooser = Robolectric.buildActivity(UJFileChooserActivity.class, started).setup().get();
            Intent chooserIntent = shadowOf(chooser).getNextStartedActivityForResult().intent;
            assertEquals("image/*", ((Intent) chooserIntent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
            shadowOf(chooser).receiveResult(chooserIntent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    answer == null ? null : new Intent().setData(answer));
            assertTrue(chooser.isFinishing());
        }
        assertArrayEquals(new Uri[]{receipt}, picked.get(0));
        assertNull(picked.get(1));
    }

    @Test
    public void testWebFrameConnectsAndMessagesTheGame() {
        open(ViewMgr.FRAME_TEST_WEB);
        ((EditText) view("editText")).setText("localhost:8080/page");
        click("buttonConnect");
        assertEquals("http://localhost:8080/page", shadowOf((WebView) view("webView")).getLastLoadedUrl());
        click("buttonSendMsgToUnity");
        // The button sends MARS_PLATFORM_TEST_MSG to the game.
        assertTrue(gameGot("1", MarsPlatform.MARS_PLATFORM_TEST_MSG));
    }
}
