/*
 * Stand-in for the camera library's configuration: flash, focus and valid-zone settings, shared by
 * the camera fragment and its helper.
 */
package com.idata.idatalib.camera2;

public class CameraConfig {
    public static final CameraConfig instance = new CameraConfig();

    public static final int ZONE_FULL = 0;
    public static final int ZONE_CROP = 1;

    /** 0 on, 1 off, 2 torch, 3 auto. */
    public int flashMode = 1;
    /** 0 auto focus. */
    public int focusMode = 0;
    public int zoneMode = ZONE_FULL;
    /** The crop zone's share of the upright picture's width and height, both inside the frame. */
    public float validZoneWidthRatio = 0.8f;
    public float validZoneHeightRatio = 0.5f;

    public int getFlashMode() {
        return flashMode;
    }

    public int getFocusMode() {
        return focusMode;
    }

    public Integer getZoneMode() {
        return zoneMode;
    }

    public Integer getCropZoneMode() {
        return ZONE_CROP;
    }

    public float getValidZoneWidthRatio() {
        return validZoneWidthRatio;
    }

    public float getValidZoneHeightRatio() {
        return validZoneHeightRatio;
    }
}
