/*
 * WebView whose constructor, on API 21 and 22 only, passes WebView a Context built from a blank
 * Configuration instead of the given one. Every other version receives the Context unchanged.
 */
package com.galtalia.galtalia_plugin.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Android 5.x 的 WebView 遇到 AppCompat 修改过的 Configuration 会崩溃，这里换成干净的 Context
 */
public class FixedWebView extends WebView {

    public FixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    private static Context getFixedContext(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
