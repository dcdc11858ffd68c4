/*
 * Robolectric tests of the web screen through the seams a host and a page use. open starts it from
 * a plain activity, post calls the JavaScript bridge directly, and idleUntil polls while
 * background work reports back. Tests cover the WebView setup and chrome callbacks, the toolbar,
 * the close, chat_view, wechat_pay and ali_pay messages, and the file chooser with and without
 * permissions. The payment singleton's paid flag is shared state, so it is reset in a finally
 * block.
 */
package com.galtalia.galtalia_plugin.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.galtalia.galtalia_plugin.R;

import dizzy.only.wxpay.OnlyWxpay;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GaltaliaWebActivityTest {

    /**
     * The permissions the file chooser needs, in the order the activity requests them;
     * assertArrayEquals compares order too. ShareTest reuses this list to let saving pictures go
     * ahead.
     */
    static final String[] CAMERA_STORAGE = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Opens the page as a host app does: start(...) from a plain activity, then the intent it started. */
    static GaltaliaWebActivity open(String url) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GaltaliaWebActivity.start(host, url, 7);
        // Reads and removes the start the host made; request code 7 checks that start passes the
        // caller's code through unchanged.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        return Robolectric.buildActivity(GaltaliaWebActivity.class, started.intent).setup().get();
    }

    /** What the page does: galtaliaApp.postMessage(json). */
    static void post(GaltaliaWebActivity web, String json) {
        ((GaltaliaWebActivity.GaltaliaWeb) shadowOf(web.webView).getJavascriptInterface("galtaliaApp")).postMessage(json);
    }

    /**
     * Polls for up to 200 rounds of 25 ms, about five seconds. Each round sleeps so background
     * threads can advance, then runs queued main-thread tasks. The closing assert fails the test
     * on timeout; a condition met in round 3 returns after about 75 ms.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void opensTheLinkInTheConfiguredWebViewAndFollowsThePage() {
        GaltaliaWebActivity web = open("https://example.org/a");
        ShadowWebView page = shadowOf(web.webView);
        assertEquals("https://example.org/a", page.getLastLoadedUrl());
        // The user agent is replaced outright, not appended to, since the whole string must equal
        // galtalia_app.
        assertEquals("galtalia_app", web.webView.getSettings().getUserAgentString());
        assertTrue(web.webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.webView.getSettings().getMixedContentMode());

        WebChromeClient chrome = page.getWebChromeClient();
        chrome.onReceivedTitle(web.webView, "Shop");
        assertEquals("Shop", web.tbTitle.getText().toString());
        chrome.onProgressChanged(web.webView, 40);
        assertEquals(40, web.progressBar.getProgress());
        assertEquals(View.VISIBLE, web.progressBar.getVisibility());
        chrome.onProgressChanged(web.webView, 100);
        assertEquals(View.GONE, web.progressBar.getVisibility());
        // The chrome client supplies a 32-pixel-wide poster bitmap for videos instead of leaving
        // it to the WebView.
        assertEquals(32, chrome.getDefaultVideoPoster().getWidth());

        // A one-element array lets the anonymous handler record the call. Passing a null SslError
        // must not matter, because the client is expected to cancel the load rather than proceed.
        boolean[] cancelled = {false};
        page.getWebViewClient().onReceivedSslError(web.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void withoutALinkTheShopHomeOpens() {
        assertEquals("https://m.shop.example/", shadowOf(open(null).webView).getLastLoadedUrl());
    }

    @Test
    public void toolbarRefreshesAndBackWalksTheHistoryThenCloses() {
        GaltaliaWebActivity web = open("https://example.org/a");
        ShadowWebView page = shadowOf(web.webView);
        // The refresh menu item must trigger exactly one reload.
        assertTrue(web.toolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0));
        assertEquals(1, page.getReloadInvocations());

        ArrayList<View> navigation = new ArrayList<>();
        // The navigation button is found through its content description.
        web.toolbar.findViewsWithText(navigation, web.toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // While the page has history, both the navigation button and the back key call goBack (2
        // calls) and the screen stays open. Once history is empty, the same button finishes the
        // screen.
        page.setCanGoBack(true);
        navigation.get(0).performClick();
        web.onBackPressed();
        assertEquals(2, page.getGoBackInvocations());
        assertFalse(web.isFinishing());
        page.setCanGoBack(false);
        navigation.get(0).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void closeFinishesOnlyFromTheShopsOwnPages() {
        GaltaliaWebActivity web = open("https://example.org/a");
        // loadUrl changes the page the activity checks. close is refused while other.example is
        // loaded and accepted once example.org is loaded again.
        web.webView.loadUrl("https://other.example/a");
        post(web, "{\"type\":\"close\"}");
        assertFalse(web.isFinishing());
        web.webView.loadUrl("https://example.org/b");
        post(web, "{\"type\":\"close\"}");
        assertTrue(web.isFinishing());
    }

    @Test
    public void chatViewHandsTheIdBackOnlyWhenThereIsOne() {
        GaltaliaWebActivity web = open("https://example.org/a");
        // A message with no value and one with an empty id both leave the screen open. Only id 42
        // finishes it with RESULT_OK and the id in the chatId extra.
        post(web, "{\"type\":\"chat_view\"}");
        post(web, "{\"type\":\"chat_view\",\"value\":{\"id\":\"\"}}");
        assertFalse(web.isFinishing());
        post(web, "{\"type\":\"chat_view\",\"value\":{\"id\":\"42\"}}");
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals("42", shadowOf(web).getResultIntent().getStringExtra("chatId"));
    }

    @Test
    public void wechatPayUnpaidToastsAndPaidLoadsTheRedirect() {
        GaltaliaWebActivity web = open("https://example.org/a");
        String pay = "{\"type\":\"wechat_pay\",\"value\":{\"appid\":\"wx1\",\"prepayid\":\"p1\",\"redirect_url\":\"https://example.org/paid\"}}";
        post(web, pay);
        // With the payment stub unpaid, the user gets a toast and the page stays where it was.
        assertEquals("微信支付不可用，未付款", ShadowToast.getTextOfLatestToast());
        assertEquals("https://example.org/a", shadowOf(web.webView).getLastLoadedUrl());
        // History is made non-empty before the paid attempt. Afterwards exactly one goBack is
        // recorded and the redirect URL is the last one loaded.
        shadowOf(web.webView).setCanGoBack(true);
        OnlyWxpay.getInstance().setPaid(true);
        try {
            post(web, pay);
        } finally {
            // The paid flag lives on a singleton, so it is reset even if post throws; later tests
            // then see an unpaid stub.
            OnlyWxpay.getInstance().setPaid(false);
        }
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        assertEquals("https://example.org/paid", shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test
    public void aliPayWithoutAlipayFails() throws InterruptedException {
        GaltaliaWebActivity web = open("https://example.org/a");
        // The Alipay result arrives from background work, so the test waits for a toast. With no
        // Alipay present it reads 支付失败 and no redirect is loaded.
        post(web, "{\"type\":\"ali_pay\",\"value\":{\"orderinfo\":\"app_id=1&biz_content=x\",\"redirect_url\":\"https://example.org/paid\"}}");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals("https://example.org/a", shadowOf(web.webView).getLastLoadedUrl());
    }

    /**
     * Parameters for a multi-select file input that accepts one type; the remaining getters return
     * null or false.
     */
    static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            public String[] getAcceptTypes() {
                return new String[]{type};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
    }

    @Test
    public void fileInputOpensThePickerAndHandsTheChoiceToThePage() {
        GaltaliaWebActivity web = open("https://example.org/a");
        // With all three permissions granted, the chooser opens the picker at once instead of
        // asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_STORAGE);
        WebChromeClient chrome = shadowOf(web.webView).getWebChromeClient();
        ArrayList<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;

        assertTrue(chrome.onShowFileChooser(web.webView, callback, accepting("image/*")));
        ShadowActivity.IntentForResult picker = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri first = Uri.parse("content://media/external/images/media/1");
        Uri second = Uri.parse("content://media/external/images/media/2");
        // Two chosen items travel as ClipData. The page must receive both Uris in the same order,
        // in a single callback.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(web).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
        assertArrayEquals(new Uri[]{first, second}, answers.get(0));

        chrome.onShowFileChooser(web.webView, callback, accepting("video/*"));
        picker = shadowOf(web).getNextStartedActivityForResult();
        assertEquals("video/*", picker.intent.getType());
        // A cancelled picker still answers the callback, with null, so the list grows to 2 with a
        // null entry.
        shadowOf(web).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void fileInputWithoutPermissionsAsksForThemAndDenialAnswersNothing() {
        GaltaliaWebActivity web = open("https://example.org/a");
        ArrayList<Uri[]> answers = new ArrayList<>();
        // Without granted permissions the chooser asks for them; no picker intent follows the
        // permission request.
        shadowOf(web.webView).getWebChromeClient().onShowFileChooser(web.webView, answers::add, accepting(""));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(web).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(web).getNextStartedActivityForResult());
        assertArrayEquals(CAMERA_STORAGE, shadowOf(web).getLastRequestedPermission().requestedPermissions);
        // Request code 101 with every result -1, that is denied, must answer the pending callback
        // with null. Otherwise the WebView would keep waiting, and the file input would not open
        // again.
        web.onRequestPermissionsResult(101, CAMERA_STORAGE, new int[]{-1, -1, -1});
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
