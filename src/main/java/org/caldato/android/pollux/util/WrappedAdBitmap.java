/*
 * Pairs an ad configuration bundle with its decoded bitmap and decides whether the ad suits the
 * current screen. isValidConfig checks the result flag, type, orientation and density range,
 * isValidBitmap checks the aspect ratio, and isValid needs both. invalidate marks the config as
 * failed and recycles the bitmap, so later checks return false.
 */
package org.caldato.android.pollux.util;

import android.graphics.Bitmap;

import org.caldato.android.core.simple.WrappedBundle;

public class WrappedAdBitmap {
    /**
     * Expected width/height ratios, indexed as (splash ? 2 : 0) + (landscape ? 1 : 0): banner
     * portrait, banner landscape, splash portrait, splash landscape.
     */
    private static final double[] RATIOS = { 6.4f, 9.6f, 0.8109589f, 2.0727272f };

    private final WrappedBundle config;
    private Bitmap bmp;

    public WrappedAdBitmap(WrappedBundle config) {
        this.config = config;
    }

    public void setBitmap(Bitmap bmp) {
        this.bmp = bmp;
    }

    public Bitmap getBitmap() {
        return bmp;
    }

    public WrappedBundle getConfig() {
        return config;
    }

    public boolean isValid(boolean isSplash, boolean isLandscape, int dpi) {
        return isValidConfig(isSplash, isLandscape, dpi) && isValidBitmap(isSplash, isLandscape);
    }

    public boolean isValidConfig(boolean isSplash, boolean isLandscape, int dpi) {
        // check result, type, orientation and dpi range
        if (!config.getBoolean(true, "result")) {
            return false;
        }
        String type = config.getStringWithDefault("", "type");
        // A banner is accepted only outside splash mode and a splash only in it, and a missing
        // type matches neither.
        if ((isSplash || !"banner".equals(type)) && (!isSplash || !"splash".equals(type))) {
            return false;
        }
        String orientation = config.getStringWithDefault("", "orientation");
        if ((isLandscape || !"portrait".equals(orientation)) && (!isLandscape || !"landscape".equals(orientation))) {
            return false;
        }
        // "res" is one density name or a range like "mdpi-xhdpi". That range accepts dpi 240
        // because 160 <= 240 <= 320. Unknown bounds fall back to 0 and 10000, so a missing "res"
        // accepts every density.
        String[] res = config.getStringWithDefault("", "res").toLowerCase().split("-");
        if (res.length == 1) {
            res = new String[] { res[0], res[0] };
        }
        if (getDensity(res[0], 0) <= dpi && dpi <= getDensity(res[1], 10000)) {
            return true;
        }
        return false;
    }

    private int getDensity(String res, int fallback) {
        if ("ldpi".equals(res)) {
            return 120;
        } else if ("mdpi".equals(res)) {
            return 160;
        } else if ("hdpi".equals(res)) {
            return 240;
        } else if ("xhdpi".equals(res)) {
            return 320;
        } else if ("xxhdpi".equals(res)) {
            return 480;
        } else {
            return fallback;
        }
    }

    public boolean isValidBitmap(boolean isSplash, boolean isLandscape) {
        if (bmp == null) {
            return false;
        }
        // valid if +/- some amount perfect ratio
        final double imageRatio = (double) bmp.getWidth() / bmp.getHeight();
        // Banners allow 10% off the expected ratio and splashes 50%. For banner portrait, 6.4
        // gives the open range 5.76 to 7.04, which a 320x50 bitmap meets.
        final double minRatio = RATIOS[(isSplash ? 2 : 0) + (isLandscape ? 1 : 0)] * (isSplash ? 0.5d : 0.9d);
        final double maxRatio = RATIOS[(isSplash ? 2 : 0) + (isLandscape ? 1 : 0)] * (isSplash ? 1.5d : 1.1d);
        return minRatio < imageRatio && imageRatio < maxRatio;
    }

    public void invalidate() {
        // Storing "false" under "result" makes isValidConfig fail from now on.
        config.setString("result", Boolean.toString(false));
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
    }
}
