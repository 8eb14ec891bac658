/*
 * Entry activity: loads the preferences, prepares storage, starts the engine and shows the camera
 * fragment. It also lets fragments swap screens or close the app.
 */
package com.idata.ocr_demo;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.ocr.camera.OcrCameraFragment;
import app.ocr.engine.OcrManager;
import app.ocr.settings.AppSettings;
import ocr.core.FileUtils;

/**
 * The start: sets up the settings and storage, starts the OCR engine and shows the camera screen.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first because everything after it may read AppSettings, whose getters fall back
        // to defaults while this is null; the file name is the package name plus "_preferences".
        AppSettings.preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        FileUtils.initStorage(this);
        OcrManager.getInstance().engine.init(this);
        // On recreation the fragment manager restores the shown fragment itself, so a new camera
        // fragment is added only on a fresh start.
        if (savedInstanceState == null) {
            showFragment(new OcrCameraFragment(), false);
        }
    }

    public void exit() {
        finish();
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        // Only a back-stack entry lets Back return to the replaced screen.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
