/*
 * End-to-end tests of the share popup. Before each test a loopback HTTP server on a free port is
 * started that returns one PNG from the resources for every path, so picture downloads work
 * offline. Each test posts share_img or share_webpage, clicks an option in the popup, and checks
 * the WeChat intent, the saved file or the clipboard. sentToWeChat polls the application's started
 * activities until one targets the com.tencent.mm package.
 */
package com.galtalia.galtalia_plugin.activity;

import static com.galtalia.galtalia_plugin.activity.GaltaliaWebActivityTest.CAMERA_STORAGE;
import static com.galtalia.galtalia_plugin.activity.GaltaliaWebActivityTest.idleUntil;
import static com.galtalia.galtalia_plugin.activity.GaltaliaWebActivityTest.open;
import static com.galtalia.galtalia_plugin.activity.GaltaliaWebActivityTest.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.galtalia.galtalia_plugin.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    HttpServer server;
    byte[] picture;
    String pictureUrl;
    GaltaliaWebActivity web;

    @Before
    public void serveAPicture() throws Exception {
        picture = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_empty_dracula.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, picture.length);
            exchange.getResponseBody().write(picture);
            exchange.close();
        });
        server.start();
        pictureUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/poster.png";
        web = open("https://example.org/a");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Every option must dismiss the popup, even when no share was posted first.
     */
    void choose(int id) {
        web.shareWindow.getContentView().findViewById(id).performClick();
        assertFalse(web.shareWindow.isShowing());
    }

    Intent sentToWeChat() throws InterruptedException {
        Intent[] sent = new Intent[1];
        // peek leaves the intent queued and the lambda keeps the latest one, so the matching
        // intent can be returned after the wait.
        idleUntil(() -> (sent[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
                .getComponent().getPackageName().equals("com.tencent.mm"));
        return sent[0];
    }

    void shareImage() {
        post(web, "{\"type\":\"share_img\",\"value\":{\"imgurl\":\"" + pictureUrl + "\",\"webpageurl\":\"https://example.org/p\"}}");
        assertTrue(web.shareWindow.isShowing());
    }

    @Test
    public void sharedImageGoesToAWeChatChat() throws Exception {
        shareImage();
        choose(R.id.tv_friend);
        Intent sent = sentToWeChat();
        // Scene 0 is a chat, and the object identifier shows that an image object was sent.
        assertEquals(0, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertTrue(sent.getStringExtra("_wxobject_identifier_").endsWith("WXImageObject"));
    }

    @Test
    public void sharedPageGoesToMoments() throws Exception {
        post(web, "{\"type\":\"share_webpage\",\"value\":{\"imgurl\":\"x\",\"title\":\"Poster\",\"dec\":\"Nice\",\"webpageurl\":\"https://example.org/p\",\"thumburl\":\"" + pictureUrl + "\"}}");
        choose(R.id.tv_circle);
        Intent sent = sentToWeChat();
        // Scene 1 is Moments. The link and title come from webpageurl and title, and non-empty
        // thumbdata shows that thumburl was downloaded and scaled.
        assertEquals(1, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals("https://example.org/p", sent.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("Poster", sent.getStringExtra("_wxobject_title"));
        assertTrue(sent.getByteArrayExtra("_wxobject_thumbdata").length > 0);
    }

    @Test
    public void savedPictureIsStored() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_STORAGE);
        shareImage();
        choose(R.id.tv_save);
        // Saving reports 图片已保存到相册, and the first file in Pictures must equal the served PNG byte
        // for byte.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void copyPutsTheLinkOnTheClipboardAndNeedsAModel() {
        // With no model yet, copy shows 参数异常. After share_img it puts webpageurl on the clipboard
        // as a Uri and shows 海报链接已复制.
        choose(R.id.tv_copy);
        assertEquals("参数异常", ShadowToast.getTextOfLatestToast());
        shareImage();
        choose(R.id.tv_copy);
        assertEquals("海报链接已复制", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/p", clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
    }
}
