/*
 * Sends images and web links to WeChat through its open SDK, and downloads images into the public
 * Pictures folder. Both share methods build a WXMediaMessage and pass it to sendWX, which adds a
 * scaled thumbnail, uses the current time as the transaction id and sends with the given scene.
 * saveImage gets the image from Glide as a file, copies it to a new file, has the media scanner
 * index it, and reports through tell, which shows a toast unless silent is set.
 */
package com.galtalia.galtalia_plugin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.util.ByteBufferUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;

public class GaltaliaUtils {

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Edge in pixels of the square thumbnail; any bitmap is stretched to exactly 120x120, so a
     * 240x120 picture loses its aspect ratio.
     */
    private static final int THUMB_SIZE = 120;

    /**
     * 分享图片到微信，scene 0 聊天，1 朋友圈
     */
    public static void shareWXImage(Context context, Bitmap bitmap, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        sendWX(context, msg, bitmap, scene);
    }

    /**
     * 分享网页到微信，scene 0 聊天，1 朋友圈
     */
    public static void shareWXLink(Context context, String title, String description, String linkUrl, Bitmap thumb, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = linkUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        sendWX(context, msg, thumb, scene);
    }

    /**
     * The thumbnail bitmap is required: it is scaled here with no null check. From shareWXImage it
     * is the shared picture itself.
     */
    private static void sendWX(Context context, WXMediaMessage msg, Bitmap bitmap, int scene) {
        // 缩略图须在微信的大小限制之内
        msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        // A new API object is made for every send; the false argument turns off its signature
        // check.
        WXAPIFactory.createWXAPI(context, WX_APP_ID, false).sendReq(req);
    }

    /**
     * 下载图片保存到相册，silent 为 true 时不提示用户
     */
    public static void saveImage(final Context context, final String url, final boolean silent) {
        // Glide delivers the download as a file in its own cache, so its bytes are copied out
        // rather than the file being moved.
        Glide.with(context).asFile().load(url).into(new CustomTarget<File>() {
            @Override
            public void onResourceReady(File resource, Transition<? super File> transition) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The millisecond prefix keeps repeated saves of one URL apart; for example,
                // poster.png saved at time 12345 becomes 12345_poster.png. image/jpeg is the
                // fallback type used when the URL names none.
                File file = new File(dir, System.currentTimeMillis() + "_" + URLUtil.guessFileName(url, null, "image/jpeg"));
                try {
                    // Pictures may not exist yet; a failed mkdirs surfaces as the IOException from
                    // the copy below.
                    dir.mkdirs();
                    ByteBufferUtil.toFile(ByteBufferUtil.fromFile(resource), file);
                    MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
                    tell(context, silent, "图片已保存到相册");
                } catch (IOException e) {
                    tell(context, silent, "图片保存失败");
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                tell(context, silent, "图片保存失败");
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }

    private static void tell(Context context, boolean silent, String message) {
        if (!silent) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
