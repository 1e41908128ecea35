/*
 * Shows a barcode picker full screen and prints the symbology and data of every newly recognized
 * code. Scanning runs only while the activity is in the foreground: onResume starts it and onPause
 * stops it.
 */
package com.belritra.example;

import android.app.Activity;
import android.os.Bundle;

import com.belritra.barcodepicker.BelritraLicense;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.BarcodePickerInternal;
import com.belritra.barcodepicker.internal.BarcodePickerInternalSettings;
import com.belritra.recognition.Barcode;

/**
 * An app's use of the picker: it shows the picker and prints each code that it scans.
 */
public class ExampleActivity extends Activity {
    private BarcodePickerInternal mPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
        BelritraLicense.setAppKey("-- ENTER YOUR APP KEY HERE --");
        // The picker gets default scan settings, with no camera listener and no overlay of its
        // own.
        mPicker = new BarcodePickerInternal(this, new BarcodePickerInternalSettings(new ScanSettings()));
        mPicker.setOnScanListener(session -> {
            for (Barcode code : session.getNewlyRecognizedCodes()) {
                System.out.println("scanned " + code.getSymbologyName() + ": " + code.getData());
            }
        });
        setContentView(mPicker.getView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // False starts scanning unpaused, and no completion handler is needed.
        mPicker.startScanning(false, null);
    }

    @Override
    protected void onPause() {
        // Scanning stops before the call is handed on to super.onPause, mirroring onResume, which
        // starts it after super.onResume.
        mPicker.stopScanning(null);
        super.onPause();
    }

    /**
     * Lets the host reach the picker's view and drive pausing and resuming.
     */
    public BarcodePickerInternal getPicker() {
        return mPicker;
    }
}
