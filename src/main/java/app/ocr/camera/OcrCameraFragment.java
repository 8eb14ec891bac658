/*
 * Drives an OCR camera screen built on Camera2Fragment in two modes: continuous scanning, where
 * preview frames arrive in onCaptureYUV, and single picture, where a button press captures a
 * still. Each bitmap is posted to the handler as message 2. The handler starts a RecognizeTask on
 * an IO thread, with a RecognizeObserver on the main thread. The shared scanning and recognizing
 * flags decide whether frames are dropped and whether the capture loop goes on. A hit returns as
 * message 1, carrying a result fragment to show, and a camera error as message 0, which exits. Two
 * popup menus set the valid zone and flash mode, saved to preferences and OcrConfig.
 */
package app.ocr.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import com.idata.idatalib.camera2.Camera2Fragment;
import com.idata.idatalib.widget.MaskView;
import com.idata.ocr_demo.MainActivity;
import com.idata.ocr_demo.R;

import app.lib.log.Logger;
import app.lib.util.ImageUtils;
import app.ocr.settings.AppSettings;
import app.ocr.settings.OcrConfig;
import app.ocr.util.Initializer;

import java.util.concurrent.locks.ReentrantLock;

public class OcrCameraFragment extends Camera2Fragment implements View.OnClickListener {

    // 1: continuous scanning, 3: single picture
    public int captureMode = 1;
    /**
     * Start of the current scan or shot in milliseconds. It is set when the session becomes ready
     * and when the take-picture button is pressed, and RecognizeTask subtracts it from the hit
     * time to get the result's total time.
     */
    public long startTime = 0;
    /**
     * True only from session ready in mode 1 until a hit, camera close or onPause; frames that arrive
     * while it is false are dropped.
     */
    public boolean scanning = false;
    /**
     * Set by recognizeImage while one recognition runs, so bitmaps posted meanwhile are dropped
     * rather than queued; RecognizeTask and RecognizeObserver clear it when the run ends.
     */
    public boolean recognizing = false;
    /**
     * Built in the constructor on the looper of the thread that creates the fragment: message 0
     * exits the activity, 1 shows the result fragment in obj, 2 recognizes the bitmap in obj.
     */
    public Handler handler = null;
    /**
     * Rebuilt on every click of its button and dismissed by its item listener or before switching
     * to a result.
     */
    public PopupWindow validZonePopup = null;
    public PopupWindow flashPopup = null;

    /**
     * Shows each drawable of a typed array as a row background for the flash menu; row position
     * equals the array index, so the clicked position is the flash mode stored and later used to
     * index the same array.
     */
    public class  IconAdapter extends BaseAdapter
    {
        public TypedArray icons = null;
        public Context context = null;
        /**
         * Keeps the row's text view in the row tag so recycled rows skip findViewById.
         */
        public class IconViewHolder
        {
            public TextView iconView = null;
        }


        public IconAdapter(Context context, TypedArray icons)
        {
            this.context = context;
            this.icons = icons;
        }
        @Override
        public int getCount() {
            return icons.length();
        }

        @Override
        public Object getItem(int i) {
            return icons.getDrawable(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            IconViewHolder holder;
            // A row is inflated only when the list offers none to recycle; otherwise the holder
            // saved in its tag is reused.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                convertView = inflater.inflate(R.layout.menu_list_icon_item, null);
                holder = new IconViewHolder();
                holder.iconView = convertView.findViewById(R.id.iconItem);
                convertView.setTag(holder);
            }
            else
            {
                holder = (IconViewHolder) convertView.getTag();
            }


            // Set on every call because a recycled row still shows the icon of its previous
            // position.
            holder.iconView.setBackground(icons.getDrawable(i));

            return convertView;
        }
    }

    /**
     * Shows the stored flash mode on the flash button by indexing the flash_settings drawable
     * array with the saved position. Position 1 is used when preferences are not loaded or the key
     * is absent. The stored value must be a valid index, and the typed array is recycled before
     * returning.
     */
    public final void updateFlashIcon(@NonNull final View view)
    {
        TypedArray flashIcons = getResources().obtainTypedArray(R.array.flash_settings);
        SharedPreferences preferences = AppSettings.preferences;
        int flashModePos = 1;
        if (preferences != null) {
            flashModePos = preferences.getInt("key_flash_mode", 1);
        }

        TextView iconView = view.findViewById(R.id.btFlash);
        if (iconView != null) {
            iconView.setBackground(flashIcons.getDrawable(flashModePos));
        }
        flashIcons.recycle();
    }

    /**
     * Runs Initializer.init and creates the handler and both menu item listeners; the listeners
     * made here are the ones onClick attaches to the popup lists.
     */
    public OcrCameraFragment() {
        Initializer.init();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {

                // msg.what selects the action, and any other value is ignored.
                switch (msg.what) {
                    case 0: {
                        // Sent by onCameraError; the exit happens only while the fragment is
                        // attached to a MainActivity.
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null) {
                            mainActivity.exit();
                        }
                    }
                    break;

                    case 1: {
                        // Carries the OcrResult fragment that RecognizeTask builds on a hit.
                        OcrCameraFragment.this.transferToResultFragment((Fragment) msg.obj);
                    }
                    break;
                    case 2: {
                        // Carries a bitmap from onCaptureYUV or onPictureTaken; recognizeImage
                        // ignores it if a recognition is already running.
                        OcrCameraFragment.this.recognizeImage((Bitmap) msg.obj);
                    }
                    break;
                }

            }
        };

        this.validZonePopup = null;
        // Handles a pick in the valid-zone menu. The list position is stored as
        // key_preview_valid_zone_mode and in OcrConfig, and the button label is refreshed. The
        // popup closes before onlyAdjustedValidSaveZone runs.
        this.validZoneClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences preferences = AppSettings.preferences;
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("key_preview_valid_zone_mode", i);
                    // commit writes synchronously on this thread, unlike apply.
                    editor.commit();
                }
                OcrConfig.setValidZoneMode(i);
                if (getView() != null)
                {
                    updateValidZone(getView());
                }
                validZonePopup.dismiss();
                OcrCameraFragment.this.onlyAdjustedValidSaveZone();
            }
        };

        this.flashPopup = null;
        // Handles a pick in the flash menu. The position is stored as key_flash_mode and in
        // OcrConfig, and the button icon and the camera helper's flash settings are updated. A
        // prompt names the mode the camera config now reports.
        this.flashClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences preferences = AppSettings.preferences;
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("key_flash_mode", i);
                    editor.commit();
                }
                OcrConfig.setFlashMode(i);
                if (getView() != null)
                {
                    updateFlashIcon(getView());
                }
                if (cameraHelper != null) {
                    cameraHelper.updateFlashMode();
                }

                if (OcrCameraFragment.this.cameraHelper != null)
                {
                    OcrCameraFragment.this.cameraHelper.flashRequest = null;
                }
                // The prompt follows cameraConfig, not the list position i. A mode other than 0, 1
                // or 3 shows no prompt, and neither does an empty string resource.
                switch (OcrCameraFragment.this.cameraConfig.getFlashMode())
                {
                    case 0: // ON
                    {
                        String msg = OcrCameraFragment.this.getString(R.string.prompt_flash_on);
                        if (!TextUtils.isEmpty(msg)) {
                            OcrCameraFragment.this.showPrompt(msg);
                        }
                    }
                    break;
                    case 1: // OFF
                    {
                        String msg = OcrCameraFragment.this.getString(R.string.prompt_flash_off);
                        if (!TextUtils.isEmpty(msg)) {
                            OcrCameraFragment.this.showPrompt(msg);
                        }
                    }
                        break;
                    case 3: // AUTO
                    {
                        String msg = OcrCameraFragment.this.getString(R.string.prompt_flash_auto);
                        if (!TextUtils.isEmpty(msg)) {
                            OcrCameraFragment.this.showPrompt(msg);
                        }
                    }
                        break;
                }
                // Dismissing fires FlashDismissListener, which restarts the preview that opening
                // this menu stopped.
                OcrCameraFragment.this.flashPopup.dismiss();

            }
        };
    }

    /**
     * Labels the valid-zone button with the valid_zone_settings entry at the stored zone mode;
     * that mode must be a valid index, or the array lookup throws ArrayIndexOutOfBoundsException.
     */
    public final void updateValidZone(@NonNull final View view)
    {
        String[] validZones = getResources().getStringArray(R.array.valid_zone_settings);

        int validZoneModePos = AppSettings.getValidZoneMode();

        TextView validZoneTextView = view.findViewById(R.id.btValidZone);
        if (validZoneTextView != null)
        {
            validZoneTextView.setText(validZones[validZoneModePos]);
        }
    }
    public AdapterView.OnItemClickListener validZoneClickListener = null;
    public AdapterView.OnItemClickListener flashClickListener = null;

    /**
     * Starts a recognition unless one is running, in which case the bitmap is ignored. The flag is
     * set before subscribing, so a second message that arrives before the task starts is also
     * dropped. The task runs on the RxJava IO scheduler, and the observer gets the outcome on the
     * Android main thread.
     */
    private void recognizeImage(Bitmap bitmap)
    {
        if (!recognizing)
        {
            recognizing = true;
            Logger.debug("OcrFragment", "start to recognize");

            RecognizeObserver observer = new RecognizeObserver(this);
            RecognizeTask task = new RecognizeTask(this, bitmap);
            Observable<Object> observable = Observable.create(task);
            observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        }
    }

    /**
     * Closes any open menu popup before MainActivity shows the result; does nothing while the
     * fragment is detached.
     */
    private void transferToResultFragment(Fragment fragment) {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null)
        {
            if (validZonePopup != null && validZonePopup.isShowing())
                validZonePopup.dismiss();
            if (flashPopup != null && flashPopup.isShowing()) {
                flashPopup.dismiss();

            }
            mainActivity.showFragment(fragment, true);
        }
    }


    @Override
    public void onCaptureYUV(@NonNull Image image)
    {
        Logger.warn("Camera2Fragment", "onCaptureYUV");
        // Frames that arrive after scanning stopped (hit, close, onPause) are discarded without
        // converting them.
        if (!scanning ) {
            return;
        }
        // The bitmap is handed to the handler as message 2 rather than recognized on this
        // callback.
        Bitmap bitmap = ImageUtils.toBitmap(image);
        handler.sendMessage(handler.obtainMessage(2, bitmap));
    }

    /**
     * Single-picture path: the still is converted and posted like a scan frame, but without the
     * scanning check.
     */
    @Override
    public void onPictureTaken(Image image, int flag) {
        super.onPictureTaken(image, flag);
        Bitmap bitmap = ImageUtils.toBitmap(image);
        handler.sendMessage(handler.obtainMessage(2, bitmap));
    }

    @Override
    public void onTakePictureFailed(Exception e) {
        super.onTakePictureFailed(e);
        // A failed shot restarts the preview so another picture can be taken.
        startPreview();
    }

    @Override
    public void onCaptureYUVFailed(Exception e) {
        // A failed frame capture is retried only while scanning, so the loop ends after a hit, a
        // close or a pause.
        super.onCaptureYUVFailed(e);
        ReentrantLock lock = new ReentrantLock();
        lock.lock();
        if (scanning) {
            captureYUV();
        }
        lock.unlock();

    }

    @Override
    public void onCameraError(Exception e) {
        super.onCameraError(e);
        // Turned into handler message 0, which exits MainActivity.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraHelper != null) {
            // The camera is opened on every resume and closed in onPause.
            cameraHelper.openCamera();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (cameraHelper != null) {
            cameraHelper.closeCamera();
        }
        // Cleared after closing so frames still arriving are dropped by onCaptureYUV.
        scanning = false;
    }

    /**
     * Stores framing ratios from the chosen preview size: the width ratio is fixed at 0.96, and
     * the height ratio is width × 0.96 / height. For 1920x1080 that is 1843.2 / 1080 ≈ 1.707. The
     * division is done in float, so a zero height yields Infinity or NaN rather than an exception.
     */
    @Override
    public void onPreviewSizeSelected(Size size) {
        super.onPreviewSizeSelected(size);
        int width = size.getWidth();
        int height = size.getHeight();
        SharedPreferences preferences = AppSettings.preferences;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("key_square_width_ratio", 0.96F);
            editor.commit();
        }
        float heightRatio = width*0.96F /height;
        SharedPreferences preferences2 = AppSettings.preferences;
        if (preferences2 != null) {
            SharedPreferences.Editor editor = preferences2.edit();
            editor.putFloat("key_square_height_ratio", heightRatio);
            editor.commit();
        }
    }

    @Override
    public void onPictureSizeSelected(Size size) {
        super.onPictureSizeSelected(size);
        int width = size.getWidth();
        int height = size.getHeight();
        SharedPreferences preferences = AppSettings.preferences;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("key_square_width_ratio", 0.96F);
            editor.commit();
        }
        float heightRatio = width*0.96F /height;
        SharedPreferences preferences2 = AppSettings.preferences;
        if (preferences2 != null) {
            SharedPreferences.Editor editor = preferences2.edit();
            editor.putFloat("key_square_height_ratio", heightRatio);
            editor.commit();
        }
    }

    @Override
    public void onCameraOpened(CameraDevice cameraDevice, String cameraId) {
        Logger.warn("Camera2Fragment", "onCameraOpened cameraId = " + cameraId);
    }

    /**
     * Each ready session resets startTime. In mode 1 it also starts the scan loop, which
     * RecognizeObserver and onCaptureYUVFailed continue through captureYUV until scanning is
     * cleared. In mode 3 nothing is captured until the take-picture button is pressed.
     */
    @Override
    public void onCameraSessionReady()
    {
        Logger.warn("Camera2Fragment", "onCameraSessionReady");
        startTime = System.currentTimeMillis();
        if (captureMode == 1) {
            scanning = true;
            captureYUV();
        }
    }
    @Override
    public void onCameraClosed() {
        Logger.warn("Camera2Fragment", "onCameraClosed");
        // Stops the scan loop so frames already in flight are dropped.
        scanning = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout and routes the valid-zone, flash, take-picture and exit buttons to
     * onClick. The title comes from OcrConfig, and the zone label and flash icon come from stored
     * settings.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ocr, container, false);
        TextView textView = view.findViewById(R.id.btValidZone);
        textView.setOnClickListener(this);

        TextView btFlash = view.findViewById(R.id.btFlash);
        btFlash.setOnClickListener(this);

        TextView funcTitle = view.findViewById(R.id.funcTitle);
        funcTitle.setText(getString(OcrConfig.getFunctionTitleRes()));


        TextView takePicture  = view.findViewById(R.id.btTakePicture);
        takePicture.setOnClickListener(this);

        // Shown only in mode 3; otherwise the button keeps the visibility set in the layout.
        if (captureMode  == 3)
            takePicture.setVisibility(View.VISIBLE);



        textView = view.findViewById(R.id.btExit);
        textView.setOnClickListener(this);

        updateValidZone(view);
        updateFlashIcon(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // Styles the prompt text of the inherited mask view when the view and the resources are
        // available.
        MaskView maskView = this.maskView;
        Resources resources = getResources();
        if (maskView != null && resources != null) {
            maskView.setPromptText(getString(R.string.prompt_info));
            maskView.setPrompTextColor(resources.getColor(R.color.white, null));
            maskView.setPromptTextPxSize(resources.getDimensionPixelSize(R.dimen.normal_font_size));
        }
    }


    @Override
    public void onClick(View view) {
        // Dispatches the four buttons wired in createContentView; any other id does nothing.
        switch (view.getId())
        {
            case R.id.btValidZone:
            {
                // Valid-zone menu: needs an attached activity, then builds a new popup list from
                // valid_zone_settings and shows it under the button.
                Activity parent = getActivity();
                if (parent == null)
                {
                    return;
                }
                LayoutInflater inflater = LayoutInflater.from(requireContext());
                View contentView = inflater.inflate(R.layout.menu_list,  null);

                String[] validZones = getResources().getStringArray(R.array.valid_zone_settings);
                int width = 0;
                // Popup width is the widest item, measured with unspecified specs since the
                // items are not laid out yet.
                for (int i = 0; i < validZones.length; i++)
                {
                    TextView textView = (TextView) inflater.inflate(R.layout.menu_list_item, null);
                    textView.setText(validZones[i]);
                    textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    if (width <= textView.getMeasuredWidth()) {
                        width = textView.getMeasuredWidth();
                    }

                }

                ListView list = contentView.findViewById(R.id.menuList);
                // Item positions match valid_zone_settings indices, which validZoneClickListener
                // stores as the zone mode.
                list.setAdapter(new ArrayAdapter<String>(parent, R.layout.menu_list_item, validZones));
                list.setOnItemClickListener(validZoneClickListener);
                this.validZonePopup = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                this.validZonePopup.setTouchable(true);
                this.validZonePopup.setOutsideTouchable(true);
                this.validZonePopup.setAttachedInDecor(true);

                TextView button = parent.findViewById(R.id.btValidZone);
                if (button != null)
                {
                    // Centers the popup under the button: a 300 px button and a 200 px popup give
                    // an offset of 50, and a popup wider than the button gets a negative offset
                    // and extends to the left.
                    int offset = (button.getWidth() - width)/2 ;
                    this.validZonePopup.showAsDropDown(button, offset, 0, Gravity.LEFT);
                }
            }
            break;
            case R.id.btFlash:
            {
                // Flash menu: the repeating preview request stops first, and FlashDismissListener
                // restarts it when the popup closes. An exception from stopRepeating is only
                // logged, and the menu still opens.
                Activity parent = getActivity();
                if (parent == null)
                    return;
                if (this.cameraHelper != null) {
                    CameraCaptureSession cameraCaptureSession = cameraHelper.captureSession;
                    if (cameraCaptureSession != null) {
                        try {
                            cameraCaptureSession.stopRepeating();
                        } catch (Exception e) {
                            Logger.warn("Camera2Helper", "stopPreview exception");
                        }
                    }
                }

                View contentView = LayoutInflater.from(requireContext()).inflate(R.layout.menu_list,  null);

                TypedArray flashSettings = getResources().obtainTypedArray(R.array.flash_settings);
                // The popup is one icon wide, taken from the flash_settings_icon_size dimension.
                int width = getResources().getDimensionPixelSize(R.dimen.flash_settings_icon_size);

                ListView list = contentView.findViewById(R.id.menuList);
                list.setAdapter(new IconAdapter(parent, flashSettings));
                list.setOnItemClickListener(flashClickListener);
                flashPopup = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                flashPopup.setTouchable(true);
                flashPopup.setOutsideTouchable(true);
                flashPopup.setAttachedInDecor(true);
                flashPopup.setOnDismissListener(new FlashDismissListener(this));


                TextView button = parent.findViewById(R.id.btFlash);
                if (button != null)
                {
                    int offset = (button.getWidth() - width)/2 ;
                    flashPopup.showAsDropDown(button, offset, 0, Gravity.LEFT);
                }
            }
            break;

            case R.id.btExit:
            {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.exit();
                }
            }
            break;

            case R.id.btTakePicture:
            {
                // Single shot: the loading indicator shown here is hidden by RecognizeObserver in
                // mode 3, and startTime is reset so the total time runs from the press.
                showLoading();
                startTime = System.currentTimeMillis();
                if (cameraHelper != null) {
                    // Holds the helper's monitor while setting its capture type and state and
                    // while issuing the capture.
                    synchronized (cameraHelper) {
                        Logger.warn("Camera2Helper", "takePicture 1");
                        cameraHelper.captureType = 1;
                        // With flash mode 3 and focus mode 0, the preview request is sent once
                        // with AF_TRIGGER_START and state 1, and it reports to the helper's
                        // captureCallback. Otherwise a still is captured at once. A failure goes
                        // to the helper's callback as onTakePictureFailed.
                        if (cameraHelper.cameraConfig.getFlashMode() == 3 && cameraHelper.cameraConfig.getFocusMode() ==  0) {
                            if (cameraHelper.captureSession != null && cameraHelper.previewRequestBuilder != null) {
                                Logger.warn("Camera2Helper", "autoFlashLockFocus ");
                                if (cameraHelper.captureSession != null) {
                                    try {
                                        cameraHelper.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                                        cameraHelper.state = 1;
                                        cameraHelper.captureSession.capture(cameraHelper.previewRequestBuilder.build(), cameraHelper.captureCallback, cameraHelper.backgroundHandler);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (cameraHelper.callback != null) {
                                            cameraHelper.callback.onTakePictureFailed(e);
                                        }
                                    }
                                } else if (cameraHelper.callback != null) {
                                    cameraHelper.callback.onTakePictureFailed(new Exception("CaptureSession is null"));
                                }
                            } else  if (cameraHelper.callback != null) {
                                cameraHelper.callback.onTakePictureFailed(new Exception("mCameraCaptureSession or mPreviewRequestBuilder is null"));
                            }
                        }
                        else
                        {
                            cameraHelper.captureStillPicture();
                        }
                    }
                }
            }
            break;
        }
    }
}
