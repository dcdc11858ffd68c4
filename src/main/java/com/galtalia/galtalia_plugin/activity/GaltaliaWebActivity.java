/*
 * Hosts a web page in a JavaScript-enabled WebView and connects it to native features: file
 * uploads through the Matisse picker, QR scanning through ScannerActivity, sharing through a
 * popup, and in-app payment. Pages send JSON to postMessage on the object registered as
 * galtaliaApp. Each message is first checked against the scheme and authority of the start URL,
 * and then its "type" selects an action. Several flows park state in fields and finish in
 * onActivityResult. The upload callbacks wait for the picker result under WEBVIEW_REQUEST_CODE,
 * and scanCallback names the page function that receives the scanner text under
 * SCANNER_REQUEST_CODE.
 */
package com.galtalia.galtalia_plugin.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galtalia.galtalia_plugin.R;
import com.galtalia.galtalia_plugin.model.ShareModel;
import com.galtalia.galtalia_plugin.utils.GaltaliaUtils;
import com.galtalia.galtalia_plugin.widget.FixedWebView;
import com.galtalia.galtalia_plugin.widget.InsetsLayout;
import com.galtalia.galtalia_plugin.widget.ShareWindow;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import dizzy.only.wxpay.OnlyWxpay;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions callbacks so that denied requests, forwarded from
 * onRequestPermissionsResult, reach onPermissionsDenied.
 */
public class GaltaliaWebActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * The two request codes must differ, because onActivityResult tells the picker result from the
     * scanner result only by this value.
     */
    private final static int WEBVIEW_REQUEST_CODE = 1000;
    private final static int SCANNER_REQUEST_CODE = 1001;
    /**
     * setUserAgentString replaces the whole default agent string, so pages see only this text.
     */
    private static final String USER_AGENT = "galtalia_app";
    InsetsLayout ilLayout;
    TextView tbTitle;
    Toolbar toolbar;
    ProgressBar progressBar;
    FixedWebView webView;
    ShareWindow shareWindow;

    /**
     * Pending upload callbacks. uploadMessage is filled by the legacy openFileChooser path and
     * uploadMessageAboveL by onShowFileChooser. Each is answered once in onActivityResult and then
     * set to null.
     */
    ValueCallback<Uri> uploadMessage;
    ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Picker settings written by the file chooser handlers before openMatisse reads them. They are
     * kept in fields so a call retried after a permission grant uses the same values.
     */
    Set<MimeType> mimeTypes;
    boolean isCapture;
    /**
     * Function name taken from the "success" key of a scan message and joined into a script when
     * the scan returns.
     */
    String scanCallback;
    String saveImageUrl;
    /**
     * Parsed start URL, used by postMessage as the reference origin.
     */
    Uri linkUri;

    /**
     * Passes the URL as the "linkUrl" extra. The caller gets the outcome under requestCode, with a
     * "chatId" extra when the page sends chat_view.
     */
    public static void start(Activity context, String linkUrl, int requestCode) {
        Intent starter = new Intent(context, GaltaliaWebActivity.class);
        starter.putExtra("linkUrl", linkUrl);
        context.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galtalia_web);

        ilLayout = findViewById(R.id.il_layout);

        toolbar = findViewById(R.id.toolbar);
        tbTitle = findViewById(R.id.tbTitle);
        progressBar = findViewById(R.id.progressbar);
        webView = findViewById(R.id.webview);
        // Navigation icon steps back through WebView history and closes the screen only when there
        // is none, the same rule as onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });
        toolbar.setTitle("");
        // Returns true for every item, so any menu click counts as handled even though only
        // refresh does anything.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_refresh) {
                    webView.reload();
                }
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        // Wide viewport and overview mode fit the page width to the screen. DOM storage and the
        // database setting let pages use web storage, and LOAD_DEFAULT follows HTTP cache headers.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUserAgentString(USER_AGENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An HTTPS page may not load HTTP subresources at all on API 21 and above.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setJavaScriptEnabled(true);
        // The bridge object is exposed to every page the WebView loads, which is why postMessage
        // checks the origin itself.
        webView.addJavascriptInterface(new GaltaliaWeb(), "galtaliaApp");
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts any load that hits a certificate error instead of continuing
                // with it.
                handler.cancel();
            }
        };
        //设置Web视图
        webView.setWebViewClient(webViewClient);
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                tbTitle.setText(title);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                progressBar.setProgress(newProgress);

                // For example, 45 shows the bar at 45 and 100 hides it. Every value below 100
                // makes the bar visible again when a new load starts.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                // Uses a drawable as the poster for videos without one, and falls back to the
                // default if decoding throws.
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_empty_dracula);
                } catch (Exception e) {
                    bitmap = super.getDefaultVideoPoster();
                }
                return bitmap;
            }

            // This method has no @Override. It runs only if the WebView calls this signature, as
            // older platform versions did before onShowFileChooser existed.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                uploadMessage = valueCallback;

                acceptType = TextUtils.isEmpty(acceptType) ? "image" : acceptType;
                boolean isImage = acceptType.startsWith("image");
                mimeTypes = isImage ? MimeType.ofImage() : MimeType.ofVideo();
                isCapture = isImage;
                openMatisse();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;

                // Only the first accept type is considered. For example, ["image/png",
                // "video/mp4"] gives an image picker.
                String acceptType = fileChooserParams.getAcceptTypes()[0];
                acceptType = TextUtils.isEmpty(acceptType) ? "image" : acceptType;
                boolean isImage = acceptType.startsWith("image");
                mimeTypes = isImage ? MimeType.ofImage() : MimeType.ofVideo();
                isCapture = isImage;
                openMatisse();
                // Returning true means this activity now owns filePathCallback and must call
                // onReceiveValue once, which onActivityResultAboveL does, even with null on cancel
                // or denial.
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets pages inside this WebView set and send cookies for other domains on API 21 and
            // above.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        Intent intent = getIntent();
        if (intent != null) {
            String linkUrl = "https://m.shop.example/";
            // Falls back to the built-in start page when the extra is missing or empty.
            if (!TextUtils.isEmpty(intent.getStringExtra("linkUrl"))) {
                linkUrl = intent.getStringExtra("linkUrl");
            }
            webView.loadUrl(linkUrl);
            // linkUri is set only inside this intent check, and postMessage compares every message
            // against it.
            linkUri = Uri.parse(linkUrl);
        }
        initShareWindow();
    }

    public void initShareWindow() {
        // A single listener serves every button in the popup and reads the model most recently
        // passed to shareWindow.show.
        shareWindow = new ShareWindow(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareModel shareModel = shareWindow.getShareModel();
                // With no model there is nothing to share, so the popup closes with an error toast
                // and no branch runs.
                if (shareModel == null) {
                    shareWindow.dismiss();
                    Toast.makeText(getApplicationContext(), "参数异常", Toast.LENGTH_SHORT).show();
                    return;
                }
                int id = v.getId();
                if (id == R.id.tv_friend) {//微信聊天
                    // The second argument is the scene handed on to GaltaliaUtils: 0 here, 1 for
                    // the circle button.
                    shareWX(shareModel, 0);
                } else if (id == R.id.tv_circle) {//微信朋友圈
                    shareWX(shareModel, 1);
                } else if (id == R.id.tv_save) {//保存图片
                    // Stored in the field before the call so that a permission prompt followed by
                    // the automatic retry saves the same image.
                    saveImageUrl = shareModel.imageUrl;
                    saveImage();
                } else if (id == R.id.tv_copy) {//复制链接
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // The link is copied as a URI clip labelled "Label", and the toast
                        // confirms the copy.
                        clipboard.setPrimaryClip(ClipData.newRawUri("Label", Uri.parse(shareModel.linkUrl)));
                        Toast.makeText(getApplicationContext(), "海报链接已复制", Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached after every branch, including unknown ids, so each click closes the
                // popup.
                shareWindow.dismiss();
            }
        });
    }

    public void evaluateJavascript(String js) {
        // From KitKat on, the script runs through evaluateJavascript and its return value is
        // ignored. Older versions run it as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    public void shareWX(ShareModel model, int scene) {
        // An image share (type 0) loads the full imageUrl. A link share loads thumbnail as its
        // preview bitmap. For any other type the thumbnail is loaded but no case in the switch
        // shares it.
        String imageUrl = model.thumbnail;
        if (model.type == 0) {
            imageUrl = model.imageUrl;
        }
        // The load uses the application context, so it is tied to the application's lifecycle
        // rather than this activity's.
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(imageUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        switch (model.type) {
                            case 0:
                                GaltaliaUtils.shareWXImage(getApplicationContext(), resource, scene);
                                break;
                            case 1:
                                GaltaliaUtils.shareWXLink(getApplicationContext(), model.title, model.description, model.linkUrl, resource, scene);
                                break;
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // On a failed load nothing is shared, and the user is asked to try again.
                        Toast.makeText(getApplicationContext(), "图片加载失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /* ==============================================================
     * 权限申请
     * ============================================================== */
    private static final int SAVE_CAMERA_READ_WRITE = 100;
    private static final int SELECT_CAMERA_READ_WRITE = 101;
    /**
     * Both saving and picking request all three permissions, so saving an image also needs the
     * camera.
     */
    private static final String[] CAMERA_READ_WRITE_PERM = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * When the user grants the request, EasyPermissions calls this method again. That second call
     * finds the permissions present and saves saveImageUrl.
     */
    @AfterPermissionGranted(SAVE_CAMERA_READ_WRITE)
    public void saveImage() {
        if (EasyPermissions.hasPermissions(this, CAMERA_READ_WRITE_PERM)) {
            GaltaliaUtils.saveImage(getApplicationContext(), saveImageUrl, false);
        } else {
            EasyPermissions.requestPermissions(this, "我们需要访问您的存储权限，以便您可以保存图片。", SAVE_CAMERA_READ_WRITE, CAMERA_READ_WRITE_PERM);
        }
    }

    @AfterPermissionGranted(SELECT_CAMERA_READ_WRITE)
    public void openMatisse() {
        if (EasyPermissions.hasPermissions(this, CAMERA_READ_WRITE_PERM)) {
            Matisse.from(this)
                    .choose(mimeTypes)
                    .theme(R.style.Matisse_Dracula)
                    .countable(true)
                    .capture(isCapture)
                    .captureStrategy(new CaptureStrategy(true, "com.galtalia.auction.fileprovider", ""))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.85f)
                    .imageEngine(new GlideEngine())
                    .showSingleMediaType(true)
                    .forResult(WEBVIEW_REQUEST_CODE);
        } else {
            EasyPermissions.requestPermissions(this, "我们需要访问您的相机和存储，以便您可以拍照和选择图片。", SELECT_CAMERA_READ_WRITE, CAMERA_READ_WRITE_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches to onPermissionsGranted and onPermissionsDenied, and reruns
        // the annotated method once every permission is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == SELECT_CAMERA_READ_WRITE) {//无权限时回空
            // Fakes a cancelled picker result so the pending upload callback is answered with
            // null. Without this, the page's file input would stay blocked. A refused save needs
            // no reply.
            onActivityResult(WEBVIEW_REQUEST_CODE, RESULT_CANCELED, null);
        }
    }

    /**
     * 上传图片回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == WEBVIEW_REQUEST_CODE) {
            // Without a pending callback there is nothing to answer, so stray results are ignored.
            if (uploadMessage == null && uploadMessageAboveL == null) return;
            List<Uri> result = null;
            // Uris are read only for RESULT_OK with data. A cancel leaves result null, and the
            // page receives null.
            if (intent != null && resultCode == RESULT_OK) {
                result = Matisse.obtainResult(intent);
            }
            if (uploadMessageAboveL != null) {
                // The newer callback takes priority. That path reads the picker result again on
                // its own.
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                // The legacy callback accepts one Uri. For example, if three items are picked,
                // only the first is delivered.
                if (result == null || result.size() == 0) {
                    uploadMessage.onReceiveValue(null);
                } else {
                    uploadMessage.onReceiveValue(result.get(0));
                }
                // Clearing the field ensures a later result cannot answer the same callback twice.
                uploadMessage = null;
            }
        } else if (requestCode == SCANNER_REQUEST_CODE) {
            // A cancelled scan returns no data, so the page function is never called.
            if (intent != null && resultCode == RESULT_OK) {
                String result = intent.getStringExtra("SCAN_RESULT");
                // pass the scanned text as a quoted JS string literal
                evaluateJavascript(scanCallback + "(" + JSONObject.quote(result) + ")");
            }
        }
    }

    /**
     * Converts the picked list to an array. For example, two picks give a Uri[2], while a cancel
     * or an empty list delivers null. Either way the callback is then cleared.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WEBVIEW_REQUEST_CODE && uploadMessageAboveL != null) {
            Uri[] results = null;
            List<Uri> result = null;
            if (intent != null && resultCode == RESULT_OK) {
                result = Matisse.obtainResult(intent);
            }
            if (result == null || result.size() == 0) {
                uploadMessageAboveL.onReceiveValue(null);
            } else {
                results = new Uri[result.size()];
                result.toArray(results);
                uploadMessageAboveL.onReceiveValue(results);
            }
            uploadMessageAboveL = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Child views are removed and the WebView is destroyed before the activity itself is torn
        // down.
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    public class GaltaliaWeb {
        @JavascriptInterface
        public void postMessage(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //只接受起始链接同源页面的消息
                    Uri page = Uri.parse(String.valueOf(webView.getUrl()));
                    // Scheme and authority, including the port, must both match the start URL. For
                    // example, a page on the same host over plain HTTP, or on another port, is
                    // ignored.
                    if (!TextUtils.equals(page.getScheme(), linkUri.getScheme()) || !TextUtils.equals(page.getAuthority(), linkUri.getAuthority())) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A missing "type" becomes "" and matches no case. "value" is null when it
                        // is absent or not an object, which is why most cases return early on
                        // null.
                        String type = jsonObject.optString("type");
                        JSONObject value = jsonObject.optJSONObject("value");
                        switch (type) {
                            case "close":
                                // No result is set before finishing, so the caller sees
                                // RESULT_CANCELED.
                                finish();
                                break;
                            case "share_img":
                                if (value == null) {
                                    break;
                                }
                                ShareModel modelImage = new ShareModel();
                                // An image share (type 0) uses imageUrl for sending and saving,
                                // and linkUrl only for the copy button.
                                modelImage.type = 0;
                                modelImage.imageUrl = value.optString("imgurl");
                                modelImage.linkUrl = value.optString("webpageurl");
                                shareWindow.show(ilLayout, modelImage);
                                break;
                            case "share_webpage":
                                if (value == null) {
                                    break;
                                }
                                ShareModel modelLink = new ShareModel();
                                // A link share (type 1) sends the thumbnail as its preview.
                                // imageUrl is still what the save button stores.
                                modelLink.type = 1;
                                modelLink.imageUrl = value.optString("imgurl");
                                modelLink.title = value.optString("title");
                                modelLink.description = value.optString("dec");
                                modelLink.linkUrl = value.optString("webpageurl");
                                modelLink.thumbnail = value.optString("thumburl");
                                shareWindow.show(ilLayout, modelLink);
                                break;
                            case "scan":
                                // The callback name comes from the top level of the message, not
                                // from "value". It is used when SCANNER_REQUEST_CODE returns.
                                scanCallback = jsonObject.optString("success");
                                ScannerActivity.start(GaltaliaWebActivity.this, SCANNER_REQUEST_CODE);
                                break;
                            case "chat_view":
                                if (value == null) {
                                    break;
                                }
                                String chatId = value.optString("id");
                                if (TextUtils.isEmpty(chatId)) {
                                    break;
                                }
                                // Returns the chat id to the caller as the activity result and
                                // closes, leaving the caller to open the chat.
                                Intent intent = new Intent();
                                intent.putExtra("chatId", chatId);
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            case "wechat_pay":
                                if (value == null) {
                                    break;
                                }
                                final String wxPayRedirectUrl = value.optString("redirect_url");
                                // Copies the page's lower-case keys into the key names this code
                                // passes to OnlyWxpay. Missing fields become empty strings rather
                                // than errors.
                                JSONObject payJson = new JSONObject();
                                payJson.put("appId", value.optString("appid"));
                                payJson.put("partnerId", value.optString("partnerid"));
                                payJson.put("prepayId", value.optString("prepayid"));
                                payJson.put("packageValue", value.optString("package"));
                                payJson.put("nonceStr", value.optString("noncestr"));
                                payJson.put("timeStamp", value.optString("timestamp"));
                                payJson.put("sign", value.optString("sign"));
                                OnlyWxpay.getInstance().pay(GaltaliaWebActivity.this, "YOUR_WECHAT_APP_ID", payJson.toString(), new OnlyWxpay.OnWxpayListener() {
                                    @Override
                                    public void onSuccess() {
                                        // On success, history steps back one entry and then the
                                        // redirect URL loads. Both callbacks touch the WebView
                                        // directly.
                                        webView.goBack();
                                        webView.loadUrl(wxPayRedirectUrl);
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                                break;
                            case "ali_pay":
                                if (value == null) {
                                    break;
                                }
                                final String aliPayRedirectUrl = value.optString("redirect_url");
                                final String orderInfo = value.optString("orderinfo");
                                // payV2 blocks, so it runs on a new thread. The Handler is created
                                // here on the UI thread, so the result is handled back on the main
                                // looper where views can be used.
                                final PayTask payTask = new PayTask(GaltaliaWebActivity.this);
                                final Handler handler = new Handler();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Map<String, String> result = payTask.payV2(orderInfo, true);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (result == null) {
                                                    Toast.makeText(getApplicationContext(), "支付宝返回值异常", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                String resultStatus = result.get("resultStatus");
                                                // Only "9000" leads to the redirect. "8000" and
                                                // "6004" report that the result is still unknown,
                                                // and every other status reports a failed payment.
                                                if (TextUtils.equals(resultStatus, "9000")) {
                                                    webView.goBack();
                                                    webView.loadUrl(aliPayRedirectUrl);
                                                } else {
                                                    if (TextUtils.equals(resultStatus, "8000") || TextUtils.equals(resultStatus, "6004")) {
                                                        Toast.makeText(getApplicationContext(), "正在处理中，支付结果未知，请联系客服", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), "支付失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }).start();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
