/*
 * Runs one recognition on an RxJava IO thread: it may crop the bitmap to the valid zone, rotates
 * it 90 degrees, then runs the OCR decoder under the engine's monitor. The decoder runs only while
 * the fragment still scans or is in single-picture mode. A non-empty result stops the scan loop
 * and is posted to the fragment's handler as message 1, wrapped in an OcrResult fragment. Without
 * one, single-picture mode restarts the preview. The emitter is completed either way, so
 * RecognizeObserver clears recognizing and, while scanning, asks for the next frame.
 */
package app.ocr.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import app.lib.log.Logger;
import app.ocr.engine.OcrEngine;
import app.ocr.engine.OcrManager;
import app.ocr.engine.impl.OcrEngineImpl;
import app.ocr.settings.AppSettings;

import java.util.List;

public class RecognizeTask implements ObservableOnSubscribe<Object> {
    public final OcrCameraFragment fragment;
    public final Bitmap bitmap;

    public RecognizeTask(OcrCameraFragment fragment, Bitmap bitmap) {
        this.fragment = fragment;
        this.bitmap = bitmap;
    }

    @Override
    public void subscribe(ObservableEmitter<Object> emitter) {
        // When the emitter is disposed nothing is recognized; only the recognizing flag is cleared.
        if (emitter.isDisposed()) {
            this.fragment.recognizing = false;
        } else {
            // Zone mode at the start, compared after OCR so that a hit made while the zone mode
            // changed is dropped.
            int validZone = AppSettings.getValidZoneMode();
            Bitmap bitmapValidZone = this.bitmap;
            // Crops only when the zone mode equals the crop zone mode and a ratio differs from 1.
            // The ratios are applied crosswise, width ratio to height and height ratio to width,
            // before the rotation. A 1280x720 frame with width ratio 0.9 and height ratio 0.5
            // gives cropWidth 640 and cropHeight 648, taken from x 320, y 36. A ratio above 1 puts
            // the region outside the bitmap, and createBitmap throws.
            if (this.fragment.cameraConfig.getZoneMode().equals(this.fragment.cameraConfig.getCropZoneMode())) {
                float widthRatio = this.fragment.cameraConfig.getValidZoneWidthRatio();
                float heightRatio = this.fragment.cameraConfig.getValidZoneHeightRatio();
                if (widthRatio != 1.0F || heightRatio != 1.0F) {
                    int height = bitmapValidZone.getHeight();
                    int width = bitmapValidZone.getWidth();
                    int cropWidth = (int) (width * heightRatio);
                    int cropHeight = (int) (height * widthRatio);
                    bitmapValidZone = Bitmap.createBitmap(bitmapValidZone, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
                }
            }

            Matrix matrix = new Matrix();
            // Rotates about the center. The source is recycled only when createBitmap returned a
            // new bitmap, and on an exception the unrotated bitmap is kept.
            matrix.setRotate(90.0F, bitmapValidZone.getWidth() / 2.0F, bitmapValidZone.getHeight() / 2.0F);
            int width = bitmapValidZone.getWidth();
            int height = bitmapValidZone.getHeight();

            try {
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapValidZone, 0, 0, width, height, matrix, true);
                if (rotatedBitmap != bitmapValidZone) {
                    bitmapValidZone.recycle();
                }

                bitmapValidZone = rotatedBitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }


            List results = null;

            long startTime = 0;
            // Rechecked here because a pause, close or earlier hit may have cleared scanning while
            // this task waited.
            if (fragment.scanning || fragment.captureMode == 3)
            {
                OcrEngine ocr = OcrManager.getInstance().engine;
                startTime = System.currentTimeMillis();

                // Decodes under the engine's monitor, one decode at a time among its holders; with
                // no decoder, an uninitialized engine or a recycled bitmap, results stays null.
                synchronized (ocr)  {
                    Logger.debug("IDataOcr", "recognize");
                    if (OcrEngineImpl.decoder != null) {
                        if (OcrEngineImpl.initialized) {
                            if (bitmapValidZone != null && !bitmapValidZone.isRecycled()) {
                                int type = AppSettings.getRecognizeTypes();

                                // recognize when the first type is set or none of the other types is
                                if ((type & 0x01) > 0 || (type & 0x02) <= 0 && (type & 0x04) <= 0 && (type & 0x08) <= 0
                                        && (type & 0x10) <= 0 && (type & 0x20) <= 0 && (type & 0x40) <= 0) {
                                    // For types 0x01 or 0x00 the decoder runs; for 0x04 alone it
                                    // is skipped and results stays null.
                                    results = OcrEngineImpl.decoder.runOcr(bitmapValidZone, 0);
                                }
                            }
                        }
                    }
                }
            }
            // startTime is still 0 when OCR was skipped, but then results is null and this value
            // goes unused.
            long timeConsuming = System.currentTimeMillis() -  startTime;
            boolean unchanged  = AppSettings.getValidZoneMode() == validZone;



            if (results != null && results.size() > 0)
            {
                // A hit is delivered only when the fragment is not hidden and the zone mode is unchanged;
                // otherwise it falls through to the no-hit path.
                if(!fragment.isHidden() && unchanged)
                {

                    // Clearing scanning makes onCaptureYUV drop later frames, and in mode 1 the
                    // repeating preview request is also stopped.
                    if (fragment.scanning || fragment.captureMode == 3)
                    {
                        fragment.scanning = false;
                        if (fragment.captureMode == 1) {
                            if (fragment.cameraHelper != null) {
                                CameraCaptureSession cameraCaptureSession = fragment.cameraHelper.captureSession;
                                if (cameraCaptureSession != null) {
                                    try {
                                        cameraCaptureSession.stopRepeating();
                                    } catch (Exception e) {
                                        Logger.warn("Camera2Helper", "stopPreview exception");
                                    }
                                }
                            }
                        }


                        // The result gets the rotated bitmap, which is not recycled here, plus the
                        // total time since the fragment's startTime and the OCR time alone.
                        OcrResult resultFragment = new OcrResult();
                        long currentTime = System.currentTimeMillis();
                        resultFragment.totalTime = currentTime - fragment.startTime;
                        resultFragment.bitmap = bitmapValidZone;
                        resultFragment.results = results;
                        resultFragment.recognizeTime = timeConsuming;
                        resultFragment.startTime = fragment.startTime;
                        resultFragment.captureMode = fragment.captureMode;
                        fragment.handler.sendMessage(fragment.handler.obtainMessage(1, resultFragment));

                        if (!emitter.isDisposed())
                            emitter.onComplete();

                        fragment.recognizing = false;
                        return;
                    }
                }
            }


            // No hit: single-picture mode restarts the preview for another shot, while in mode 1
            // RecognizeObserver.onComplete requests the next frame as long as scanning holds.
            if (fragment.captureMode == 3) {
                fragment.startPreview();
            }

            // A disposed emitter delivers nothing to the observer, so recognizing is cleared here
            // instead.
            if (!emitter.isDisposed()) {
                emitter.onComplete();
            } else {
                fragment.recognizing = false;
            }
        }

    }
}
