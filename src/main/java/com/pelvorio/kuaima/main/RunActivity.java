/*
 * Checkout activity that shows one RunFragment and an optional embedded camera barcode reader.
 * createFragment builds the fragment from the "bill_id" and "date" extras. onCreate closes the
 * activity when there is no live session; otherwise it sets the layout and, when camera permission
 * is granted, prepares the camera view. scan either starts continuous decoding in that view or
 * leaves scanning to the base class. Each decoded code beeps and goes through onScanned, and
 * decoding resumes only while the view is still shown. dispatchKeyEvent catches hardware scanner
 * and keyboard events and posts them to the main thread before they reach the handlers.
 */
package com.pelvorio.kuaima.main;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.renmera.store.ui.BaseFragment;
import com.renmera.store.ui.FragmentsActivity;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.device.input.ScannerControl;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.main.fragments.RunFragment;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RunActivity extends FragmentsActivity {

    /**
     * Set by createFragment or by a subclass, then selected in onCreate and used by
     * onKeyboardCommand and by MainActivity's routing.
     */
    protected RunFragment fragmentRun;

    protected RunFragment createFragment() {
        Bundle bundle = getIntent().getExtras();
        Integer billid = null;
        Date date = null;
        if (bundle != null) {
            if (bundle.containsKey("bill_id"))
                billid = Integer.parseInt(bundle.getString("bill_id"));
            if (bundle.containsKey("date"))
                date = Api.datetime.dateFromString(bundle.getString("date"));
        }
        // Both setters receive null when their extra is missing.
        fragmentRun = new RunFragment();
        fragmentRun.setBillId(billid);
        fragmentRun.setDate(date);
        return fragmentRun;
    }

    @Override
    protected int onCreateFragments(Map<Integer, BaseFragment> fragmentMap) {
        RunFragment fragment = createFragment();
        fragmentMap.put(0, fragment);
        return getFragmentViewLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ShopApplication.theOne == null || ShopApplication.theOne.session == null || !ShopApplication.theOne.session.isConnectionAlive()) {
            finish();
            return;
        }
        setContentView(getContentViewLayout());
        // The camera view is set up here only when permission is already granted; if it is still
        // null, scan looks it up later.
        if (checkCameraPermission(false, 1)) {
            bv_barcode = (DecoratedBarcodeView) findViewById(R.id.bv_barcode);
            bv_barcode.initializeFromIntent(createScanIntent(IntentIntegrator.PRODUCT_CODE_TYPES));
        }
        // Makes the checkout fragment the starting page.
        setCurrentFragment(fragmentRun);
    }

    public boolean onKeyboardCommand(InputDeviceListener.KEYBOARD_CMD_TYPE cmd_type, String counter) {
        return fragmentRun.onKeyboardCommand(cmd_type, counter);
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        // The current fragment's right button takes precedence, and with no current fragment the
        // result is null; the base class supplies a button only when the fragment returns null.
        BaseFragment current = getCurrentFragment();
        if (current == null)
            return null;
        else {
            HeaderView.MenuButtonInfo m = current.getRightMenu();
            if (m != null)
                return m;
        }
        return super.getRightMenu();
    }

    InputDeviceListener inputListener = new InputDeviceListener() {
        @Override
        protected boolean onBarcodeScanned(final ScannerControl sc, final String code) {
            // The work is posted through MainThread.run, and the scan is reported as consumed
            // immediately, whatever the handler later returns.
            MainThread.run(RunActivity.this, new Runnable() {
                @Override
                public void run() {
                    RunActivity.this.onBarcodeScanned(sc, code);
                }
            }, true);
            return true;
        }

        @Override
        protected void onKeyboardCommand(final KEYBOARD_CMD_TYPE cmd_type, final String counter) {
            MainThread.run(RunActivity.this, new Runnable() {
                @Override
                public void run() {
                    RunActivity.this.onKeyboardCommand(cmd_type, counter);
                }
            }, true);
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (inputListener.doEvent(event))
            return true;
        InputDevice dev = event.getDevice();
        // InputDevice.isVirtual exists from API 16, so older systems skip this check; a physical
        // device whose name contains "Mouse" has its name shown in a toast before normal dispatch.
        if (Build.VERSION.SDK_INT >= 16) {
            if (dev != null && !dev.isVirtual()) {
                String device = dev.getName();
                if (!Api.isNullOrEmpty(device) && device.contains("Mouse"))
                    toast(dev.getName());
            }
        }
        return super.dispatchKeyEvent(event);
    }


    private DecoratedBarcodeView bv_barcode = null;

    /**
     * Builds a ZXing SCAN intent; here it is passed to the embedded view's initializeFromIntent.
     */
    public Intent createScanIntent(Collection<String> desiredBarcodeFormats) {
        Intent intentScan = new Intent();
        intentScan.setAction("com.google.zxing.client.android.SCAN");
        // "ALL_CODE_TYPES"可以扫描所有类型的条码, 或指定"PRODUCT_CODE_TYPES"类型的条码
        if (desiredBarcodeFormats != null) {
            // set the desired barcode types
            StringBuilder joinedByComma = new StringBuilder();
            // Joins the formats with commas, so EAN_13 and UPC_A become "EAN_13,UPC_A"; a null
            // collection leaves SCAN_FORMATS unset.
            for (String format : desiredBarcodeFormats) {
                if (joinedByComma.length() > 0) {
                    joinedByComma.append(',');
                }
                joinedByComma.append(format);
            }
            intentScan.putExtra("SCAN_FORMATS", joinedByComma.toString());
        }
        intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intentScan;
    }


    @Override
    public boolean scan(final int method) {
        // Returns false without scanning when the camera permission check fails.
        if (!checkCameraPermission(true, method)) return false;
        if (getCurrentFragment().needScanInFragment()) {
            if (bv_barcode == null)
                bv_barcode = (DecoratedBarcodeView) findViewById(R.id.bv_barcode);

            // Method 1 limits decoding to one-dimensional codes and method 2 accepts all types;
            // any other method goes to the base class, whose result is returned without showing
            // the view.
            if (method == 1)
                bv_barcode.initializeFromIntent(createScanIntent(IntentIntegrator.ONE_D_CODE_TYPES));
            else if (method == 2)
                bv_barcode.initializeFromIntent(createScanIntent(IntentIntegrator.ALL_CODE_TYPES));
            else
                return super.scan(method);

            bv_barcode.setVisibility(View.VISIBLE);
            bv_barcode.resume();
            bv_barcode.decodeContinuous(barcodeCallback);
        } else
            super.scan(method);
        return true;
    }

    @Override
    public boolean isScanning() {
        // Scanning means the embedded view is visible, so stopScan, which hides the view, ends it.
        return bv_barcode != null && bv_barcode.getVisibility() == View.VISIBLE;
    }

    BeepManager beepManager = null;

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (bv_barcode != null) bv_barcode.pause();
            // Created on the first result and reused afterwards, with vibration turned on.
            if (beepManager == null) {
                beepManager = new BeepManager(RunActivity.this);
                beepManager.setVibrateEnabled(true);
            }
            beepManager.playBeepSoundAndVibrate();
            // A null result leaves the view paused.
            if (result != null) {
                String code = result.getText();
                onScanned(code);
                // onScanned runs with decoding paused; decoding resumes only if the view is still
                // visible afterwards, so a handler that calls stopScan ends continuous scanning.
                if (bv_barcode != null && isScanning())
                    bv_barcode.resume();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        BaseFragment current = getCurrentFragment();
        if (current != null) {
            // While in-fragment scanning is active the camera is resumed instead of the fragment's
            // onResume being called; otherwise the fragment is resumed.
            if (bv_barcode != null && bv_barcode.getVisibility() == View.VISIBLE && current.needScanInFragment())
                bv_barcode.resume();
            else
                current.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Decoding is paused whenever the activity pauses; onResume resumes it if the view is
        // still visible.
        if (bv_barcode != null) bv_barcode.pause();
    }

    @Override
    public void stopScan() {
        super.stopScan();
        if (bv_barcode != null) {
            bv_barcode.pause();
            bv_barcode.setVisibility(View.GONE);
        }
    }

    /**
     * MainActivity overrides the layout and tab-button ids; this activity uses activity_run and
     * returns 0 for tab buttons.
     */
    protected int getContentViewLayout() {
        return R.layout.activity_run;
    }

    protected int getFragmentViewLayout() {
        return R.id.fragment_container;
    }

    protected int getTabButtonsId() {
        return 0;
    }
}
