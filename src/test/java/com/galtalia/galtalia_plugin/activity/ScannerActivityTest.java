/*
 * Robolectric tests of the scanner screen over a shadowed camera. Before each test one camera is
 * registered. scanWithCamera grants the camera permission and waits until the scanner view has
 * added its preview child, which marks the camera as started. The round-trip test draws a QR code
 * into a synthetic NV21 frame, feeds it to the view, and forwards the scanner's result to the web
 * screen. Other tests cover the flash menu item, the home button and a denied permission.
 */
package com.galtalia.galtalia_plugin.activity;

import static com.galtalia.galtalia_plugin.activity.GaltaliaWebActivityTest.idleUntil;
import static com.galtalia.galtalia_plugin.activity.GaltaliaWebActivityTest.open;
import static com.galtalia.galtalia_plugin.activity.GaltaliaWebActivityTest.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Menu;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    static final String[] CAMERA = {Manifest.permission.CAMERA};

    @Before
    public void addBackCamera() {
        // Registers camera id 0, which the scanner opens and which Camera.open(0) below also uses.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    static ScannerActivity scanWithCamera(Intent intent) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        idleUntil(() -> scanner.scannerView.getChildCount() > 0);
        return scanner;
    }

    @Test
    public void scannedCodeReachesThePage() throws Exception {
        GaltaliaWebActivity web = open("https://example.org/a");
        // The success field names the page function that receives the scanned text.
        post(web, "{\"type\":\"scan\",\"success\":\"onScan\"}");
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        ScannerActivity scanner = scanWithCamera(started.intent);

        Camera camera = Camera.open(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect frame = scanner.scannerView.getFramingRectInPreview(size.width, size.height);
        // An NV21 frame holds width*height luminance bytes followed by half as many chroma bytes;
        // for 640x480 that is 307200 + 153600 = 460800. Filling with 255 makes the image white.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 255);
        // The quotes in the text check escaping: the page must receive onScan("shop \"42\"") as a
        // valid JavaScript string literal.
        BitMatrix code = new QRCodeWriter().encode("shop \"42\"", BarcodeFormat.QR_CODE, frame.width(), frame.height());
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules are written as 0 into the luminance plane, inside the rectangle
                    // the view reports as its frame in preview coordinates. With width 640, top
                    // 100 and left 80, module (3,2) lands at 102*640+83 = 65363.
                    nv21[(frame.top + y) * size.width + frame.left + x] = 0;
                }
            }
        }
        // Decoding finishes asynchronously, so the test waits for the scanner to finish and then
        // hands its result to the web screen by hand.
        scanner.scannerView.onPreviewFrame(nv21, camera);
        idleUntil(scanner::isFinishing);
        shadowOf(web).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("onScan(\"shop \\\"42\\\"\")", shadowOf(web.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void flashItemTogglesAndHomeCloses() throws Exception {
        ScannerActivity scanner = scanWithCamera(null);
        Menu menu = shadowOf(scanner).getOptionsMenu();
        // The item, id 200, first offers to turn the flash on (开). After a click and a looper pass
        // the flash is on and the title offers off (关). That title carries a U+FE0F character
        // before the colon, so the assertion keeps it.
        assertEquals("闪光灯:开", menu.getItem(0).getTitle().toString());
        assertTrue(shadowOf(scanner).clickMenuItem(200));
        shadowOf(scanner.getMainLooper()).idle();
        assertTrue(scanner.scannerView.getFlash());
        assertEquals("闪光灯\ufe0f:关", shadowOf(scanner).getOptionsMenu().getItem(0).getTitle().toString());
        shadowOf(scanner).clickMenuItem(android.R.id.home);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void withoutCameraPermissionTheCameraWaitsAndIsAskedForAndDenialCloses() {
        // Without permission the preview is not started and CAMERA is requested. The screen stays
        // open until request code 100 returns denied (-1), then finishes.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertEquals(0, scanner.scannerView.getChildCount());
        assertArrayEquals(CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
        assertFalse(scanner.isFinishing());
        scanner.onRequestPermissionsResult(100, CAMERA, new int[]{-1});
        assertTrue(scanner.isFinishing());
    }
}
