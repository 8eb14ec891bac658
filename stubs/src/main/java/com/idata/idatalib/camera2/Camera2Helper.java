/*
 * Stand-in for the camera library's Camera2Helper (a device is not rebuilt here). Its frames come
 * from the picture file named by the system property "camera.picture", turned a quarter turn
 * anticlockwise as a sensor mounted at 90° delivers it; with no picture named, frames are plain
 * grey. A named picture that cannot be read is a camera error at open. Preview frames are
 * YUV_420_888 images, stills JPEG images. It has no capture session. Every callback is posted to
 * the main looper, never called back synchronously.
 */
package com.idata.idatalib.camera2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Camera2Helper {
    public static final String PICTURE_PROPERTY = "camera.picture";

    public final CameraConfig cameraConfig;
    public final Camera2Fragment callback;
    public CameraCaptureSession captureSession = null;
    public CaptureRequest.Builder previewRequestBuilder = null;
    public CameraCaptureSession.CaptureCallback captureCallback = null;
    public CaptureRequest flashRequest = null;
    public Handler backgroundHandler = new Handler(Looper.getMainLooper());
    public int captureType = 0;
    public int state = 0;
    public volatile boolean opened = false;
    public volatile boolean previewing = false;
    private Bitmap frame = null;
    private byte[][] yuv = null;

    public Camera2Helper(CameraConfig cameraConfig, Camera2Fragment callback) {
        this.cameraConfig = cameraConfig;
        this.callback = callback;
    }

    public void openCamera() {
        String path = System.getProperty(PICTURE_PROPERTY, "");
        Bitmap picture;
        if (path.isEmpty()) {
            picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
        } else {
            try {
                byte[] bytes = Files.readAllBytes(Paths.get(path));
                picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
                picture = null;
            }
        }
        if (picture == null) {
            backgroundHandler.post(() -> callback.onCameraError(new Exception("cannot read the picture " + path)));
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(-90);
        frame = Bitmap.createBitmap(picture, 0, 0, picture.getWidth() & ~1, picture.getHeight() & ~1, matrix, true);
        yuv = toYuv(frame);
        opened = true;
        Size size = new Size(frame.getWidth(), frame.getHeight());
        backgroundHandler.post(() -> {
            if (!opened) {
                return;
            }
            callback.onPreviewSizeSelected(size);
            callback.onPictureSizeSelected(size);
            callback.onCameraOpened(null, "0");
            previewing = true;
            callback.onCameraSessionReady();
        });
    }

    public void closeCamera() {
        if (opened) {
            opened = false;
            previewing = false;
            backgroundHandler.post(callback::onCameraClosed);
        }
    }

    public void startPreview() {
        previewing = opened;
    }

    /** The flash mode stays in cameraConfig: there is no flash unit to drive. */
    public void updateFlashMode() {
    }

    public void captureYUV() {
        backgroundHandler.post(() -> {
            if (opened && previewing) {
                int width = frame.getWidth();
                callback.onCaptureYUV(new FrameImage(ImageFormat.YUV_420_888, width, frame.getHeight(),
                        new int[]{width, width / 2, width / 2}, yuv));
            } else {
                callback.onCaptureYUVFailed(new Exception("preview is not running"));
            }
        });
    }

    public void captureStillPicture() {
        backgroundHandler.post(() -> {
            if (!opened) {
                callback.onTakePictureFailed(new Exception("camera is not open"));
                return;
            }
            previewing = false;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            callback.onPictureTaken(new FrameImage(ImageFormat.JPEG, frame.getWidth(), frame.getHeight(),
                    new int[]{0}, new byte[][]{jpeg.toByteArray()}), captureType);
        });
    }

    /** BT.601 full-range Y, U and V planes, the chroma planes at half size. */
    private static byte[][] toYuv(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] y = new byte[width * height];
        byte[] u = new byte[width * height / 4];
        byte[] v = new byte[width * height / 4];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = argb[row * width + col];
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                y[row * width + col] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    int chroma = row / 2 * (width / 2) + col / 2;
                    u[chroma] = (byte) Math.round(128 - 0.168736f * r - 0.331264f * g + 0.5f * b);
                    v[chroma] = (byte) Math.round(128 + 0.5f * r - 0.418688f * g - 0.081312f * b);
                }
            }
        }
        return new byte[][]{y, u, v};
    }

    /** A camera image over byte arrays, one plane per array, pixel stride 1. */
    static class FrameImage extends Image {
        private final int format;
        private final int width;
        private final int height;
        private final Plane[] planes;

        FrameImage(int format, int width, int height, int[] rowStrides, byte[][] data) {
            this.format = format;
            this.width = width;
            this.height = height;
            planes = new Plane[data.length];
            for (int i = 0; i < data.length; i++) {
                planes[i] = new FramePlane(rowStrides[i], ByteBuffer.wrap(data[i]).asReadOnlyBuffer());
            }
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // Always 0 here, unlike Android's camera images, whose timestamp is the capture time
            // in nanoseconds.
            return 0;
        }

        public int getTransform() {
            return 0;
        }

        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Does nothing here, so the planes stay readable after close. Android's camera images free
         * their buffers on close, and using them afterwards throws IllegalStateException.
         */
        @Override
        public void close() {
        }
    }

    static class FramePlane extends Image.Plane {
        private final int rowStride;
        private final ByteBuffer buffer;

        FramePlane(int rowStride, ByteBuffer buffer) {
            this.rowStride = rowStride;
            this.buffer = buffer;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
