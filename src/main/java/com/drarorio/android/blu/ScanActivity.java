/*
 * Shows a full-screen camera scanner that decodes only QR codes, asking for the camera permission
 * first when it is missing. The camera is started from onResume and again from the permission
 * result, both through startCamera. startCamera starts it only when permission is held and the
 * cameraStarted flag is clear, and onPause stops it and clears the flag. The first decoded text is
 * stored in the GlobalViewModel scoped to the main activity, and then the activity closes.
 */
package com.drarorio.android.blu;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collections;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * QR code scanner (action doScanner). The decoded text goes to GlobalViewModel.scannerParameter;
 * MainActivity.onResume then opens the configuration_scanner interface with ###result### replaced.
 */
public class ScanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
    /**
     * True from a successful startCamera until the next onPause, so that a second startCamera call
     * does not start the camera twice.
     */
    private boolean cameraStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        // Other barcode formats are not decoded, so handleResult only ever receives QR content.
        scannerView.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
        setContentView(scannerView);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is not checked in onRequestPermissionsResult. If permission is
            // already granted, no dialog appears and onResume starts the camera.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the camera if the permission is now granted. When it was denied, cameraStarted
        // stays false and the branch below runs.
        startCamera();
        // Without the camera there is nothing to scan: back to the screen that asked
        if (!cameraStarted) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while in the background. Clearing the flag lets the next onResume
        // start it again.
        scannerView.stopCamera();
        cameraStarted = false;
    }

    // Die Kamera läuft nur mit Erlaubnis und wird nicht doppelt gestartet
    private void startCamera() {
        if (!cameraStarted && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The handler is set before each start, so decoded frames reach handleResult.
            scannerView.setResultHandler(this);
            scannerView.startCamera();
            cameraStarted = true;
        }
    }

    @Override
    public void handleResult(Result result) {
        // The view model is taken from the MainActivity instance, not from this activity, so the
        // text outlives this screen. Finishing then hands control back to the main activity.
        ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class).setScannerParameter(result.getText());
        finish();
    }
}
