/*
 * Stand-in for the camera library's Camera2Fragment (a device is not rebuilt here). It lays out a
 * plain preview area with the mask, the content view of createContentView and a loading indicator;
 * the camera itself is the Camera2Helper stand-in, which calls the callbacks below.
 */
package com.idata.idatalib.camera2;

import android.graphics.Color;
import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.idata.idatalib.widget.MaskView;

import java.util.ArrayList;
import java.util.List;

public class Camera2Fragment extends Fragment {
    public CameraConfig cameraConfig = CameraConfig.instance;
    public Camera2Helper cameraHelper = null;
    public MaskView maskView = null;
    public View loadingView = null;
    public final List<Object> observers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraHelper = new Camera2Helper(cameraConfig, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.DKGRAY);
        maskView = new MaskView(inflater.getContext());
        root.addView(maskView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View content = createContentView(inflater, root, savedInstanceState);
        if (content != null) {
            root.addView(content);
        }
        loadingView = new ProgressBar(inflater.getContext());
        loadingView.setVisibility(View.GONE);
        root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void startPreview() {
        if (cameraHelper != null) {
            cameraHelper.startPreview();
        }
    }

    public void captureYUV() {
        if (cameraHelper != null) {
            cameraHelper.captureYUV();
        }
    }

    /** The valid zone changed: the mask is drawn again. */
    public void onlyAdjustedValidSaveZone() {
        if (maskView != null) {
            maskView.invalidate();
        }
    }

    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void showPrompt(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void addObserver(Object observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    public void removeObserver(Object observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public void onCameraOpened(CameraDevice cameraDevice, String cameraId) {
    }

    public void onCameraSessionReady() {
    }

    public void onCameraClosed() {
    }

    public void onCameraError(Exception e) {
        Log.e("Camera2Fragment", "camera error", e);
    }

    public void onPreviewSizeSelected(Size size) {
    }

    public void onPictureSizeSelected(Size size) {
    }

    public void onCaptureYUV(Image image) {
    }

    public void onCaptureYUVFailed(Exception e) {
        Log.w("Camera2Fragment", "capture YUV failed: " + e.getMessage());
    }

    public void onPictureTaken(Image image, int flag) {
    }

    public void onTakePictureFailed(Exception e) {
        Log.w("Camera2Fragment", "take picture failed: " + e.getMessage());
    }
}
