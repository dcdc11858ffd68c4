/*
 * Bottom popup inflated from window_share whose four option views all report to one click listener
 * supplied by the activity. show stores the ShareModel before displaying, and the listener reads
 * it back through getShareModel. The model is null until the first show and stays until the next
 * show replaces it.
 */
package com.galtalia.galtalia_plugin.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galtalia.galtalia_plugin.R;
import com.galtalia.galtalia_plugin.model.ShareModel;

/**
 * 底部分享弹窗：微信好友、朋友圈、保存图片、复制链接
 */
public class ShareWindow extends PopupWindow {

    private ShareModel shareModel;

    public ShareWindow(Activity activity, View.OnClickListener clickListener) {
        super(activity.getLayoutInflater().inflate(R.layout.window_share, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        for (int id : new int[]{R.id.tv_friend, R.id.tv_circle, R.id.tv_save, R.id.tv_copy}) {
            view.findViewById(id).setOnClickListener(clickListener);
        }
        // A background is set so that outside touches can dismiss the popup; the focusable flag
        // passed to the constructor lets it take key events.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
    }

    public void show(View parent, ShareModel model) {
        shareModel = model;
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    public ShareModel getShareModel() {
        return shareModel;
    }
}
