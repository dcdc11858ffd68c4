/*
 * Manual driver that runs the web screen under Robolectric the way a host app would. Host starts
 * it with request code 1, and the activity is then built from the intent that was started. An
 * optional JSON message is posted through the galtaliaApp bridge, and the main looper is given
 * time to finish. If the screen finished, its result is forwarded to Host, and the final state is
 * printed. The URL and the message come from system properties.
 */
package com.galtalia.galtalia_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.galtalia.galtalia_plugin.activity.GaltaliaWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Example host, left out of the default test run:
 * mvn -q test -Dtest=StartExample [-Durl=https://...] [-Dmessage='{"type":"close"}']
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static class Host extends Activity {
        String result = "none";

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Records the delivered result, for example "request 1, code -1, Bundle[...]"; it
            // stays "none" if the screen never finished.
            result = "request " + requestCode + ", code " + resultCode + (data == null ? "" : ", " + data.getExtras());
        }
    }

    @Test
    public void run() throws InterruptedException {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        GaltaliaWebActivity.start(host, System.getProperty("url"), 1);
        Intent intent = shadowOf(host).getNextStartedActivity();
        GaltaliaWebActivity web = Robolectric.buildActivity(GaltaliaWebActivity.class, intent).setup().get();
        WebView page = web.findViewById(R.id.webview);
        String message = System.getProperty("message");
        if (message != null) {
            ((GaltaliaWebActivity.GaltaliaWeb) shadowOf(page).getJavascriptInterface("galtaliaApp")).postMessage(message);
        }
        // 40 rounds of 50 ms give about two seconds. The sleep lets background threads progress,
        // and idle runs whatever they posted to the main thread.
        for (int i = 0; i < 40; i++) { // let background work (payments, picture loads) report back
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric does not pass results back by itself, so a finished screen's code and intent
        // are handed to Host by hand.
        if (web.isFinishing()) {
            shadowOf(host).receiveResult(intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        }
        Intent next = shadowOf(web).getNextStartedActivity();
        System.out.println("loaded URL: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("toolbar title: " + ((TextView) web.findViewById(R.id.tbTitle)).getText());
        System.out.println("screen finished: " + web.isFinishing() + "; host got: " + host.result);
        System.out.println("started next: " + (next == null ? "none" : next + " " + next.getExtras()));
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
