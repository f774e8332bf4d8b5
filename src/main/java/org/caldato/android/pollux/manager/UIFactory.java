/*
 * Works out how large things should be drawn on the current screen, then uses those numbers to
 * size icons, inline images, text and ad banners. isTabletView() must run first, because it sets
 * baseAdjustFactor, screenSize, adjustedScreenSize and maximalBitmapDimension. setSize,
 * getDrawable, scaleElement and the size getters read these fields, and they stay zero until then.
 * A single Handler, bound to the constructing thread's looper, runs delayed tasks and drives the
 * text highlighters. View tags keyed by ALREADY_SCALED and ALREADY_BOTTOMED, set to the shared
 * tagFlag object, stop text scaling and list padding from being applied twice to the same view.
 */
package org.caldato.android.pollux.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.core.ui.TextColorHighlighter;
import org.caldato.android.pollux.PolluxConstants;
import org.caldato.android.pollux.R;
import org.caldato.android.pollux.client.ActivityBuy;
import org.caldato.android.pollux.client.ActivityRoot;
import org.caldato.android.pollux.util.ColorUtil;
import org.caldato.android.pollux.util.ResolveStringEvals;
import org.caldato.android.pollux.util.WrappedAdBitmap;

public class UIFactory extends ResourceAdapter implements Html.ImageGetter, PolluxConstants {

    /**
     * Tag key that marks a TextView whose text size has already been multiplied, so
     * adjustViewScale never scales it twice.
     */
    private static final int ALREADY_SCALED = -97233288;

    // Computes the screen scaling factors and decides whether the tablet layout is used.
    public boolean isTabletView() {
        int x = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        int y = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        float dpiX = getApplicationContext().getResources().getDisplayMetrics().xdpi;
        float dpiY = getApplicationContext().getResources().getDisplayMetrics().ydpi;

        // Configuration stores these three factors as percentages, so each is divided by 100 to
        // give a float factor.
        float base = (float) getConfigHolder().getConfig().getInt(m.getParameter("scaleBaseDiamater", STANDARD_SCALE_BASEDIAMETER), "scaleBaseDiamater") / 100;
        float ki = (float) getConfigHolder().getConfig().getInt(m.getParameter("scaleDiamaterCompensator", STANDARD_SCALE_DIAMETERCOMPENSATOR), "scaleDiamaterCompensator") / 100;
        float kt = (float) getConfigHolder().getConfig().getInt(m.getParameter("scaleConstant", STANDARD_SCALE_CONSTANT), "scaleConstant") / 100;

        float dpiL = getApplicationContext().getResources().getDisplayMetrics().densityDpi;
        float dpiPh = (float) Math.sqrt(dpiX * dpiY);

        // Physical diagonal in inches, using the separate horizontal and vertical dpi.
        float diaReal = (float) Math.sqrt(x / dpiX * (x / dpiX) + y / dpiY * (y / dpiY));
        // Pulls the diagonal towards base by the factor ki and rounds it to one decimal. For
        // example, diaReal 7, base 4 and ki 2 give (3/2 + 4) = 5.5.
        float diaComp = Math.round(((diaReal - base) / ki + base) * 10f) / 10f;

        float prefScale = getPrefsHolder().get("scale", 1f);
        // Scaling is skipped on screens smaller than base, and where the physical dpi is outside
        // 0.8 to 1.25 times the logical density dpi, since the inch figures are then not reliable.
        boolean notScaled = diaReal < base || dpiPh < 0.8f * dpiL || dpiPh > 1.25f * dpiL;

        // Grows linearly with the diagonal above base, then multiplies by the user's scale
        // preference and rounds to two decimals. For example, diaReal 7, base 4, kt 1.6 and
        // prefScale 1 give 3*0.6/6 + 1 = 1.3.
        baseAdjustFactor = Math.round(prefScale * (notScaled ? 1 : ((diaReal - base) * (kt - 1) / 6.0f + 1)) * 100f) / 100f;
        screenSize = Math.min(x, y);
        // Continuing the example, with screenSize 1000 the result is 1000 * 4/5.5 * 1.3 ≈ 945.
        adjustedScreenSize = Math.round(screenSize * (notScaled ? 1 : base / diaComp) * baseAdjustFactor);

        // On API levels above 13 this is the next power of two at or above screenSize, and at
        // least 2048. For example, 1080 gives 2^11 = 2048 and 2560 gives 4096. Older levels get a
        // fixed 4096.
        maximalBitmapDimension = Build.VERSION.SDK_INT > 13 ? Math.max(2048, (int) Math.pow(2, Math.ceil(Math.log(screenSize) / Math.log(2)))) : 4096;

        // Tablet layout is used by default when the width exceeds 640 dp. The two preferences
        // below can only force it on, never off.
        boolean tablet = x / getApplicationContext().getResources().getDisplayMetrics().density > 640;
        if (getPrefsHolder().get("tabletFull", false)) tablet = true;
        if (getPrefsHolder().get("tabletHalf", false) && getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            tablet = true;

        m.logd("UIFactory.setScreen", "x", x, "y", y, "dpiX", dpiX, "dpiY", dpiY, "maximalBitmapDimension", maximalBitmapDimension);
        m.logd("UIFactory.setScreen", "base", base, "ki", ki, "kt", kt, "prefScale", prefScale);
        m.logd("UIFactory.setScreen", "diaReal", diaReal, "diaComp", diaComp, "baseAdjustFactor", baseAdjustFactor, "adjustedScreenSize", adjustedScreenSize);
        m.logd("UIFactory.setScreen", "notScaled", notScaled, "dpiL", dpiL, "dpiPh", dpiPh, "tablet", tablet);

        return tablet;
    }

    /**
     * Shorthand that sizes the icon with the "1*" spec, meaning one times the configured default
     * divisor.
     */
    public boolean guessIcon(View image, int picId, String color) {
        return guessIcon(image, picId, color, "1*");
    }

    /**
     * Draws the cached icon, tinted with color when one is given. If there is no id, no image
     * store or no bitmap, it shows the empty drawable instead. Sizing is applied in both cases,
     * and the result is true only when a real icon was set.
     */
    public boolean guessIcon(View image, int picId, String color, String div) {
        if (picId != -1 && getConfigHolder().getImageStore() != null) {
            Bitmap bmp = getIcon(picId, color);
            if (bmp != null) {
                ((ImageView) image).setImageBitmap(bmp);
                setSize(image, div);
                return true;
            }
        }
        ((ImageView) image).setImageResource(R.drawable.empty);
        setSize(image, div);
        return false;
    }

    public boolean guessIcon(View image, String name) {
        return guessIcon(image, name, "1*");
    }

    /**
     * Looks up a drawable resource named "ic_" + name. An OutOfMemoryError while loading it is
     * logged and treated as not found, so the empty drawable is used and false is returned.
     */
    public boolean guessIcon(View image, String name, String div) {
        int picId = m.guessDrawableId("ic_" + name);
        if (picId != -1) {
            try {
                ((ImageView) image).setImageResource(picId);
            } catch (java.lang.OutOfMemoryError e) {
                m.loge("ActivityRoot.guessIcon OutOfMemeoryError", e);
                picId = -1;
            }
        }
        if (picId == -1) {
            try {
                ((ImageView) image).setImageResource(R.drawable.empty);
            } catch (java.lang.OutOfMemoryError e) {
                m.loge("ActivityRoot.guessIcon OutOfMemeoryError", e);
            }
        }
        setSize(image, div);
        return picId != -1;
    }

    /**
     * Parses a size spec of the form number[letter][=][*], taking suffixes off from the end in
     * that order. "*" multiplies by the default divisor, "=" uses the raw screenSize instead of
     * adjustedScreenSize, and h/w/c choose the aspect mode. A malformed or empty spec makes charAt
     * or parseFloat throw, which is logged and leaves the view unchanged.
     */
    public void setSize(View view, String div) {
        if (div == null || view == null) return;
        char mode = 0;
        boolean multiplier, unAdjusted;
        float dv;
        try {
            String ddiv = div.trim();
            multiplier = ddiv.charAt(ddiv.length() - 1) == '*';
            if (multiplier) ddiv = ddiv.substring(0, ddiv.length() - 1);
            unAdjusted = ddiv.charAt(ddiv.length() - 1) == '=';
            if (unAdjusted) ddiv = ddiv.substring(0, ddiv.length() - 1);
            if (Character.isLetter(ddiv.charAt(ddiv.length() - 1))) {
                mode = ddiv.charAt(ddiv.length() - 1);
                ddiv = ddiv.substring(0, ddiv.length() - 1);
            }
            dv = Float.parseFloat(ddiv);
        } catch (Exception e) {
            m.loge("UIFactory.setSize", div);
            return;
        }
        if (multiplier) dv *= getDefaultDiv();
        if (view.getLayoutParams() == null) view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The target box is a square whose side is the screen size divided by dv. For example,
        // adjustedScreenSize 960 and "8" give 120 px.
        float targetWidth = (unAdjusted ? screenSize : adjustedScreenSize) / dv, targetHeight = targetWidth;
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // A view without a drawable counts as 1x1, so it stays square.
            float imageWidth = drawable == null ? 1 : drawable.getIntrinsicWidth(),
                    imageHeight = drawable == null ? 1 : drawable.getIntrinsicHeight();

            // Both branches of 'h' give width = aspect * target with the height fixed, and 'w'
            // fixes the width and scales the height the same way. 'c' shrinks only the smaller
            // side to fit inside the square. For a 200x100 image and target 100: h gives 200x100,
            // w gives 100x50, and c gives 100x50.
            if (imageHeight != imageWidth) {
                switch (mode) {
                    case 'h':
                        if (imageWidth < imageHeight) {
                            targetWidth = Math.min(imageWidth / imageHeight * targetWidth, targetWidth);
                        } else {
                            targetWidth = Math.max(imageWidth / imageHeight * targetWidth, targetWidth);
                        }
                        break;
                    case 'w':
                        if (imageHeight < imageWidth) {
                            targetHeight = Math.min(imageHeight / imageWidth * targetHeight, targetHeight);
                        } else {
                            targetHeight = Math.max(imageHeight / imageWidth * targetHeight, targetHeight);
                        }
                        break;
                    case 'c':
                        targetWidth = Math.min(imageWidth / imageHeight * targetWidth, targetWidth);
                        targetHeight = Math.min(imageHeight / imageWidth * targetHeight, targetHeight);
                        break;
                }
            }
        }

        view.getLayoutParams().width = Math.round(targetWidth);
        view.getLayoutParams().height = Math.round(targetHeight);
    }

    /**
     * Prefers the first installed package candidate over the second, and returns null when neither
     * is installed. Text before the first newline becomes the title and the rest the snippet. A
     * literal backslash-n pair counts as a newline, and text with no newline gets "\n-" appended,
     * so the snippet is then "-".
     */
    public Intent createSpotmarkerIntent(String titleAndSnippet) {
        String packageName = null;
        try {
            packageName = "info.tsumuji.spotmarker3";
            getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                packageName = "info.tsumuji.spotmarker2";
                getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e1) {
                packageName = null;
            }
        }

        Intent i = null;
        if (packageName != null) {
            if (titleAndSnippet.indexOf('\n') == -1) titleAndSnippet = titleAndSnippet.replace("\\n", "\n");
            if (titleAndSnippet.indexOf('\n') == -1) titleAndSnippet += "\n-";
            i = new Intent(Intent.ACTION_MAIN);
            i.setClassName(packageName, packageName + ".SpotMarker");
            i.putExtra(packageName + ".REQUEST_TYPE_EXTRA", 1);
            i.putExtra(packageName + ".TITLE_EXTRA", titleAndSnippet.substring(0, titleAndSnippet.indexOf('\n')));
            i.putExtra(packageName + ".SNIPPET_EXTRA", titleAndSnippet.substring(titleAndSnippet.indexOf('\n') + 1));
            i.putExtra(packageName + ".LATITUDE_EXTRA", 0);
            i.putExtra(packageName + ".LONGITUDE_EXTRA", 0);
            i.putExtra(packageName + ".MARKER_TYPE_EXTRA", 14);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    /**
     * Image source for Html.fromHtml. "prop/group/value[:size]" loads the property icon; for
     * example, "prop/colors/5:8" reads picId and color under property/colors/sid5 and bounds it at
     * adjustedScreenSize/8.
     */
    @Override
    public Drawable getDrawable(String name) {
        Drawable result = null;
        if (name.startsWith("prop/")) {
            String rest = name.substring(name.indexOf('/') + 1), value = rest.substring(rest.indexOf('/') + 1), group = rest.substring(0, rest.indexOf('/')),
                    size = null;
            if (value.indexOf(':') > -1) {
                size = value.substring(value.indexOf(':') + 1);
                value = value.substring(0, value.indexOf(':'));
            }
            int picId = getConfigHolder().getConfig().getInt(-1, "property", group, "sid" + value, "picId");
            String color = getConfigHolder().getConfig().getString("property", group, "sid" + value, "color");
            Bitmap bmp = getIcon(picId, color);
            if (bmp != null) {
                float div = getConfigHolder().getConfig().getFloat(m.getParameter("defaultDiv", STANDARD_ICON_DEFAULTDIV), "defaultDiv");
                try {
                    // A missing or non-numeric size throws here, and the configured default
                    // divisor is kept.
                    div = Float.parseFloat(size);
                } catch (Exception e) {
                    // ignore
                }
                result = new BitmapDrawable(getPolluxApplication().getResources(), bmp);
                result.setBounds(0, 0, (int) (adjustedScreenSize / div), (int) (adjustedScreenSize / div));
            }
        } else {
            int id = m.guessDrawableId(name);
            // Retries without a file extension, so "star.png" resolves the resource "star".
            if (id == -1 && name.indexOf('.') > -1) id = m.guessDrawableId(name.substring(0, name.indexOf('.')));
            if (id != -1) {
                result = getApplicationContext().getResources().getDrawable(id);
                result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
            }
        }
        // Outside debug mode, an unknown image becomes an empty drawable with zero bounds. In
        // debug mode null is returned.
        if (result == null && !m.isDebug()) {
            result = getPolluxApplication().getResources().getDrawable(R.drawable.empty);
            result.setBounds(0, 0, 0, 0);
        }
        return result;
    }

    public CharSequence resolveString(String pattern, WrappedBundle content) {
        return evals.resolveString(pattern, content, false, null);
    }

    public CharSequence resolveString(String pattern, WrappedBundle content, boolean html, String replacements) {
        return evals.resolveString(pattern, content, html, replacements);
    }

    public boolean isSpotmarkerEnabled() {
        // True only when the evaluator reports exactly "ok".
        return "ok".equals(evals.spotmarker());
    }

    /**
     * A delay of 0 posts the task to run as soon as possible; otherwise the delay is in
     * milliseconds.
     */
    public void doLater(Runnable task, int delay) {
        if (delay == 0) handler.post(task);
        else handler.postDelayed(task, delay);
    }

    /**
     * Removes pending posts of this exact Runnable that were queued through doLater.
     */
    public void dontDoLater(Runnable task) {
        handler.removeCallbacks(task);
    }

    public TextColorHighlighter makeTextColorHighlighter(TextView resultTab) {
        TextColorHighlighter textColorHighlighter = new TextColorHighlighter(handler, resultTab);
        textColorHighlighter.setTopColor(getApplicationContext().getResources().getColor(R.color.front_highlight));
        // The "ok" color is the view's current default text color, read at creation time.
        textColorHighlighter.setOkColor(resultTab.getTextColors().getDefaultColor());
        return textColorHighlighter;
    }

    public int getMaximalBitmapDimension() {
        return maximalBitmapDimension;
    }

    public int getScreenSize() {
        return screenSize;
    }

    public int getAdjustedScreenSize() {
        return adjustedScreenSize;
    }

    /**
     * A laneWidth of 0 means the full display width. The detail is treated as landscape when the
     * width reaches the smaller of three quarters of the display height and 480 dp. For example,
     * 1080x1920 at density 3 gives min(1440, 1440), so 1080 gives false.
     */
    public boolean isDetailLandscape(int laneWidth) {
        int width = laneWidth == 0 ? getPolluxApplication().getResources().getDisplayMetrics().widthPixels : laneWidth;
        float heightThreshold = getPolluxApplication().getResources().getDisplayMetrics().heightPixels * 3 / 4f;
        float dpThreshold = 480 * getApplicationContext().getResources().getDisplayMetrics().density;
        return width >= Math.min(heightThreshold, dpThreshold);
    }

    /**
     * Tries the last key with a "-" + language suffix, then the bare key. For example, "title" in
     * German tries "title-de", then "title". The caller's varargs array is modified in place, and
     * its last element holds the key tried last.
     */
    public String getLocalisedString(WrappedBundle bundle, Object... keysAndIndexes) {
        String langKey = getPolluxApplication().getLocale().getLanguage().toLowerCase();
        String localizedKey = (String) keysAndIndexes[keysAndIndexes.length - 1];
        keysAndIndexes[keysAndIndexes.length - 1] = localizedKey + "-" + langKey;
        String result = bundle.getString(keysAndIndexes);
        if (result == null) {
            keysAndIndexes[keysAndIndexes.length - 1] = localizedKey;
            result = bundle.getString(keysAndIndexes);
        }
        return result;
    }

    /**
     * Each pass runs the full legacy fallback. The first pass already tries "text" and a null last
     * key, so the second pass can only add a match on the bare key.
     */
    public String getLocalisedStringWithLegacy(WrappedBundle bundle, Object... keysAndIndexes) {
        String langKey = getPolluxApplication().getLocale().getLanguage().toLowerCase();
        String localizedKey = (String) keysAndIndexes[keysAndIndexes.length - 1];
        keysAndIndexes[keysAndIndexes.length - 1] = localizedKey + "-" + langKey;
        String result = getStringWithLegacy(bundle, keysAndIndexes);
        if (result == null) {
            keysAndIndexes[keysAndIndexes.length - 1] = localizedKey;
            result = getStringWithLegacy(bundle, keysAndIndexes);
        }
        return result;
    }

    /**
     * Falls back from the given last key to "text", then to a null last key. Each step overwrites
     * the last element of the caller's array.
     */
    public String getStringWithLegacy(WrappedBundle bundle, Object... keysAndIndexes) {
        String result = bundle.getString(keysAndIndexes);
        if (result == null) {
            keysAndIndexes[keysAndIndexes.length - 1] = "text";
            result = bundle.getString(keysAndIndexes);
        }
        if (result == null) {
            keysAndIndexes[keysAndIndexes.length - 1] = null;
            result = bundle.getString(keysAndIndexes);
        }
        return result;
    }

    public boolean isConfigEnabledInCurrentLanguage(WrappedBundle config) {
        String langKey = getPolluxApplication().getLocale().getLanguage().toLowerCase();
        // With no "onlyLang" entry, the current language is the default, so the config counts as
        // enabled. Entries are lower-cased but not trimmed, so "de, en" does not match "en".
        String[] enabledLanguages = config.getStringWithDefault(langKey, "onlyLang").toLowerCase().split(",");
        for (String enabledLanguage : enabledLanguages) {
            if (langKey.equals(enabledLanguage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Multiplies every TextView's size by the factor computed in isTabletView. Calling it again on
     * the same views has no further effect.
     */
    public View scaleElement(View view) {
        return adjustViewScale(view, baseAdjustFactor);
    }

    /**
     * Tag key that marks a list whose bottom padding has already been handled by setAdvertBottom.
     */
    private static final int ALREADY_BOTTOMED = 262358375;

    /**
     * Shows an ad bitmap and, for a positive parentWidth, sets the height to keep the aspect
     * ratio. For example, 320x50 at parentWidth 640 gives 100. The show event is tracked on every
     * call, and a click handler is set only when onClick is present.
     */
    public void setupAdImage(final ActivityRoot root, ImageView imageView, WrappedAdBitmap image, int parentWidth) {
        String onClick = image.getConfig().getString("onClick");
        String trackShow = image.getConfig().getString("trackShow");
        String trackClick = image.getConfig().getString("trackClick");
        m.logd("UiFactory.setupAdImage", image.getBitmap().getWidth(), image.getBitmap().getHeight(), onClick);
        imageView.setImageBitmap(image.getBitmap());
        if (parentWidth > 0)
            imageView.getLayoutParams().height = Math.round((float) parentWidth / image.getBitmap().getWidth() * image.getBitmap().getHeight());
        if (!Common.isEmptyNull(trackShow)) getPolluxApplication().trackAdvertEvent(trackShow);
        if (onClick != null) imageView.setOnClickListener(new OnAdClickListener(root, onClick, trackClick));
        imageView.setVisibility(View.VISIBLE);
    }


    /**
     * Sends an ad click to a target chosen by the url prefix, after tracking the click event when
     * one is configured.
     */
    public class OnAdClickListener implements View.OnClickListener {
        private final ActivityRoot root;
        private final String url;
        private final String track;

        public OnAdClickListener(ActivityRoot root, String url, String track) {
            this.root = root;
            this.url = url;
            this.track = track;
        }

        @Override
        public void onClick(View view) {
            if (!Common.isEmptyNull(track)) getPolluxApplication().trackAdvertEvent(track);
            if (url.startsWith("id:")) {
                Intent i = new Intent();
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setAction(Intent.ACTION_VIEW);
                // "id:" opens this app's own detail scheme, with the text after the prefix as the
                // address.
                i.setData(Uri.parse(root.getPackageName() + ".detail://" + url.substring(3)));
                root.startActivityForResult(i, 0);
            } else if (url.startsWith("search:") || url.startsWith("name:")) {
                // The whole url, prefix included, is stored as the search criteria before the
                // activity closes with RESULT_CLOSE_ALL_BROWSE.
                getConfigHolder().getConfig().setString("criteria", url);
                root.finish(ActivityRoot.RESULT_CLOSE_ALL_BROWSE);
            } else if (url.startsWith("buy:")) {
                // The buy activity class name can be replaced through the "activityBuy" parameter.
                root.startActivityForResult(new Intent().setClassName(getApplicationContext().getPackageName(),
                        m.getParameter("activityBuy", ActivityBuy.class.getName())), 0);
            } else {
                Intent i = new Intent();
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                root.startActivityForResult(i, 0);
            }
        }
    }

    /**
     * Runs at most once per view, because the tag is set before the ad checks, even when no
     * padding is added. In tablet view nothing happens and no tag is set. The extra bottom padding
     * equals the banner height, so the list's last rows are not hidden behind the ad.
     */
    public void setAdvertBottom(final View list, final ActivityRoot activity) {
        if (list == null || list.getTag(ALREADY_BOTTOMED) != null || activity.isTabletView()) return;
        list.setTag(ALREADY_BOTTOMED, tagFlag);
        ViewGroup adContainer = (ViewGroup) activity.findViewById(R.id.adContainer);
        String admobId = m.getParameter("admob");
        if (getConfigHolder().getConfig().getBoolean(false, "free") && !Common.isEmptyNull(admobId) && adContainer != null) {
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(),
                    list.getPaddingBottom() + getAdSize(activity).getHeightInPixels(activity));
        }
    }

    /**
     * Runs only for the free configuration with an ad id and an ad container. Any earlier AdView
     * is destroyed first, so the container holds one banner at a time.
     */
    public void activateAd(ActivityRoot activity) {
        ViewGroup adContainer = (ViewGroup) activity.findViewById(R.id.adContainer);
        String admobId = m.getParameter("admob");
        if (getConfigHolder().getConfig().getBoolean(false, "free") && !Common.isEmptyNull(admobId) && adContainer != null) {
            // In tablet view, the container's layout height is pinned to its current measured
            // height before the old ad is removed.
            if (activity.isTabletView() && adContainer.getHeight() > 0 && adContainer.getVisibility() == View.VISIBLE)
                adContainer.getLayoutParams().height = adContainer.getHeight();
            destroyAdView(adContainer);
            AdView adView = new AdView(activity, getAdSize(activity), admobId);
            adView.loadAd(new AdRequest());
            adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            adContainer.addView(adView);
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In tablet view the ad container is left as it is.
     */
    public void deactivateAd(ActivityRoot activity) {
        if (!activity.isTabletView()) {
            ViewGroup adContainer = (ViewGroup) activity.findViewById(R.id.adContainer);
            if (adContainer != null) {
                destroyAdView(adContainer);
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes and destroys only the first child, which is expected to be the AdView added by
     * activateAd.
     */
    private void destroyAdView(ViewGroup adContainer) {
        if (adContainer.getChildCount() > 0) {
            AdView adView = (AdView) adContainer.getChildAt(0);
            adContainer.removeView(adView);
            adView.destroy();
        }
    }

    /**
     * A tinted bitmap is made once and cached under "picId.color", for example "12.red", and later
     * calls read it from the store. Null is returned when neither the base bitmap nor a cached
     * tinted one exists.
     */
    private Bitmap getIcon(int picId, String color) {
        Bitmap bmp = getConfigHolder().getImageStore().get(String.valueOf(picId));
        if (color != null) {
            if (getConfigHolder().getImageStore().containsKey(picId + "." + color))
                bmp = getConfigHolder().getImageStore().get(picId + "." + color);
            else if (bmp != null) {
                Bitmap rb = ColorUtil.colorizeBitmap(color, bmp);
                getConfigHolder().getImageStore().put(picId + "." + color, rb);
                bmp = rb;
            }
        }
        return bmp;
    }

    /**
     * The configured "defaultDiv" value, falling back to the "defaultDiv" parameter and then to
     * the standard constant.
     */
    private float getDefaultDiv() {
        return getConfigHolder().getConfig().getFloat(m.getParameter("defaultDiv", STANDARD_ICON_DEFAULTDIV), "defaultDiv");
    }

    public UIFactory(ResourceHolder resourceHolder) {
        super(resourceHolder);
        // The evaluator receives this factory, so string resolution can call back into it.
        evals = new ResolveStringEvals(resourceHolder, this);
    }

    private View adjustViewScale(View view, float scaleFactor) {
        // Recurses through view groups but skips any whose class name contains "ActionBar",
        // together with all of their children.
        if (view instanceof ViewGroup && !view.getClass().getName().contains("ActionBar")) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) adjustViewScale(vg.getChildAt(i), scaleFactor);
        } else if (view instanceof TextView && view.getTag(ALREADY_SCALED) == null) {
            TextView tv = (TextView) view;
            // The size is read in pixels and set in pixels; for example, 14 px at factor 1.3
            // becomes 18.2 px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scaleFactor);
            view.setTag(ALREADY_SCALED, tagFlag);
        }
        return view;
    }

    private AdSize getAdSize(final Activity activity) {
        AdSize adSize = AdSize.BANNER;
        // Screen width in dp. The widest of leaderboard, IAB banner and standard banner that fits
        // is chosen.
        int maxWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density);
        if (maxWidth >= AdSize.IAB_LEADERBOARD.getWidth()) adSize = AdSize.IAB_LEADERBOARD;
        else if (maxWidth >= AdSize.IAB_BANNER.getWidth()) adSize = AdSize.IAB_BANNER;
        return adSize;
    }

    /**
     * These four fields are written only by isTabletView.
     */
    private float baseAdjustFactor;
    private int adjustedScreenSize;
    private int screenSize;
    private int maximalBitmapDimension;
    private final Handler handler = new Handler();
    private final ResolveStringEvals evals;
    /**
     * Shared value stored under the marker tag keys; only its presence is checked.
     */
    private final Object tagFlag = new Object();
}
