/*
 * Shows a full-screen ZXing camera scanner and returns the first decoded code to the activity that
 * started it, as the "SCAN_RESULT" extra with RESULT_OK. The camera starts on every resume once
 * the CAMERA permission is held, through EasyPermissions, and stops on pause. Finishing by the
 * home button or by refusing the permission sets no result, so callers see a cancel.
 */
package com.galtalia.galtalia_plugin.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.zxing.Result;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ScannerActivity extends Activity implements ZXingScannerView.ResultHandler, EasyPermissions.PermissionCallbacks {

    ZXingScannerView scannerView;

    public static void start(Activity context, int requestCode) {
        Intent starter = new Intent(context, ScannerActivity.class);
        context.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        scannerView = new ZXingScannerView(this);
        scannerView.setAutoFocus(true);
        scannerView.setAspectTolerance(0.5f);
        scannerView.setBorderColor(Color.WHITE);
        scannerView.setLaserColor(Color.GREEN);
        setContentView(scannerView);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Menu id for the flash toggle. The menu is rebuilt after each toggle so the label tracks the
     * flash state.
     */
    final int TOGGLE_FLASH = 200;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The label names the action a tap would take: it shows off while the flash is lit and on
        // while it is not.
        if (scannerView.getFlash()) {
            menu.add(0, TOGGLE_FLASH, 0, "闪光灯\ufe0f:关").setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, TOGGLE_FLASH, 0, "闪光灯:开").setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == TOGGLE_FLASH) {
            // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the label is recreated
            // for the new state.
            scannerView.setFlash(!scannerView.getFlash());
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is attached on every resume because the camera is stopped in onPause and
        // restarted here.
        scannerView.setResultHandler(this);
        startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    /* ==============================================================
     * 权限申请
     * ============================================================== */
    private static final int CAMERA = 100;
    private static final String[] CAMERA_PERM = {Manifest.permission.CAMERA};

    /**
     * After the grant, EasyPermissions calls this method again, and the camera then starts.
     */
    @AfterPermissionGranted(CAMERA)
    public void startCamera() {
        if (EasyPermissions.hasPermissions(this, CAMERA_PERM)) {
            scannerView.startCamera();
        } else {
            EasyPermissions.requestPermissions(this, "我们需要访问您的相机，以便您可以扫描图片。", CAMERA, CAMERA_PERM);
        }
    }

    @Override
    public void handleResult(Result result) {
        Intent intent = new Intent();
        // The ZXing Result is stored via toString. The caller quotes it before passing it to the
        // page callback.
        intent.putExtra("SCAN_RESULT", result.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // No result is set, so the caller treats it as a cancel and calls no page function.
        finish();//拒绝相机权限即关闭
    }
}
