/*
 * LinearLayout that turns on fitsSystemWindows in its inflation constructor, so the system bars'
 * insets are applied to it as padding.
 */
package com.galtalia.galtalia_plugin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 根布局：内容避开状态栏和导航栏
 */
public class InsetsLayout extends LinearLayout {

    public InsetsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFitsSystemWindows(true);
    }
}
