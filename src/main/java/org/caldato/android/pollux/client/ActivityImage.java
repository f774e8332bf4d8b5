/*
 * Shows one picture at a time from an item's numbered series, and the user moves through it with
 * the prev/next buttons or a horizontal swipe. Each step slides the image view off screen by
 * animating its left padding through Padder. setBitmap then requests the picture as a
 * "fetchBinary" job, and processResult installs it and slides the view back to zero padding before
 * setControl clears the loading flag. That flag makes clicks and drags ignored while a step is
 * running. onResume starts the first load through gotoFirst, which waits until the view has a
 * width.
 */
package org.caldato.android.pollux.client;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import org.caldato.android.core.view.SwipeImageViewTouch;

import org.caldato.android.pollux.R;

public class ActivityImage
        extends ActivityRoot
        implements View.OnClickListener, SwipeImageViewTouch.OnSwipeListener {
    /**
     * Length of every padding slide in milliseconds; Padder divides the distance by it to get a
     * per-millisecond step.
     */
    private final static long DURATIONMS = 100;
    /**
     * Minimum swipe speed, in meters per second, for end() to change the picture.
     */
    private final static float VELOCITYTHRESHOLD = 0.1F;
    /**
     * itemId and maxIndex stay -1 when no input supplies them; maxIndex is the last valid
     * zero-based index.
     */
    private int itemId = -1;
    private int index = 0;
    private int maxIndex = -1;
    private boolean loading;
    private boolean inDrag;
    private long dragStart;
    private SwipeImageViewTouch ivt;
    private ImageView prev, next;
    private boolean pictureTooBig;
    private double pixelWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_image);

        try {
            // The item id comes from the data URI host and the picture count from its port, so
            // port 5 gives maxIndex 4; a missing URI or a non-numeric host throws and falls back
            // to the "id" and "pc" extras.
            itemId = Integer.parseInt(getIntent().getData().getHost());
            maxIndex = getIntent().getData().getPort() - 1;
        }
        catch (Exception e) {
            itemId = getIntent().getIntExtra("id", -1);
            maxIndex = getIntent().getIntExtra("pc", 0) - 1;
        }
        // A picture count of 0 also gives maxIndex -1 and closes the screen; finish() does not
        // return from onCreate, so the setup below still runs.
        if (itemId == -1 || maxIndex == -1) {
            finish();
        }
        try {
            index = Integer.parseInt(getIntent().getData().getLastPathSegment());
        }
        catch (Exception e) {
            /* keep default */
        }
        // A saved index overrides the one from the URI when the activity is recreated.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("mediaindex", index);
        }
        prev = (ImageView) findViewById(R.id.commandPrev);
        next = (ImageView) findViewById(R.id.commandNext);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);
        ivt = (SwipeImageViewTouch) findViewById(R.id.detailImageBig);
        ivt.setSwipeListener(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Meters per pixel: one inch is 0.0254 m, so at 400 dpi one pixel is 0.0000635 m; end()
        // uses this to turn drag pixels into a physical speed.
        pixelWidth = 0.0254 / dm.xdpi; // in meter/pixel
        getSupportActionBar().setTitle(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted rather than run directly because the image view may not be laid out yet.
        getUiFactory().doLater(gotoFirst, 0);
    }

    @Override
    protected void onDestroy() {
        ivt.dispose();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mediaindex", index);
    }

    @Override
    protected boolean isConfigNeeded() {
        return false;
    }

    public void onClick(View v) {
        // The buttons only step within 0..maxIndex and do nothing while a picture is loading.
        if (v == prev && index != 0 && !loading) {
            gotoPicture(-1);
        }
        if (v == next && index != maxIndex && !loading) {
            gotoPicture(1);
        }
    }

    public void start() {
        if (!loading) {
            inDrag = true;
            // The drag start time lets end() compute a speed.
            dragStart = SystemClock.uptimeMillis();
        }
    }

    public void end(float distX, float distY) {
        if (!loading && inDrag) {
            inDrag = false;
            // pixelWidth*distX*1000 is millimeters, and millimeters per millisecond equals meters
            // per second: 300 px at 400 dpi is 19.05 mm, and over 150 ms that is 0.127 m/s, above
            // 0.1. Positive distX goes forward only below maxIndex and negative goes back only
            // above 0. Otherwise the view slides back to zero padding. Zero elapsed time gives an
            // infinite double, which passes the threshold.
            if (Math.abs(pixelWidth * distX * 1000) / (SystemClock.uptimeMillis() - dragStart) > VELOCITYTHRESHOLD
                    && ((distX < 0 && index > 0) || (distX > 0 && index < maxIndex))) {
                gotoPicture(distX > 0 ? 1 : -1);
            }
            else {
                padTo(0, null);
            }
        }
    }

    public void move(float distX, float distY) {
        if (!loading && inDrag && ((distX < 0 && index > 0) || (distX > 0 && index < maxIndex))) {
            // Dragging past half the view width commits the step at once and clears inDrag, so the
            // later end() does nothing.
            if (Math.abs(distX) > ivt.getWidth() / 2) {
                inDrag = false;
                gotoPicture(distX > 0 ? 1 : -1);
            }
            else {
                // Below that distance the picture follows the finger through negative left
                // padding.
                ivt.setPadding((int) -distX, 0, 0, 0);
                ivt.invalidate();
            }
        }
    }

    @Override
    protected synchronized void processResult(String action, Bundle b) {
        if ("fetchBinary".equals(action)) {
            ivt.dispose();
            // A null bitmap for the job's token is treated as a picture too large to show; its
            // subtitle stays because setControl only clears the subtitle when pictureTooBig is
            // false.
            Bitmap bmp = getConfigHolder().getFetchedBitmap(b.getLong("token", -1));
            pictureTooBig = false;
            if (bmp != null) {
                ivt.setImageBitmapReset(bmp, true);
            }
            else {
                setSubtitle(getText(R.string.pictureTooBig));
                pictureTooBig = true;
            }
            // The slide back to zero ends in setControl, which re-enables navigation.
            padTo(0, setControl);
        }
    }

    /**
     * pos is -1, 0 or +1; gotoFirst passes 0 to load the current index.
     */
    private void gotoPicture(int pos) {
        loading = true;
        setSubtitle(getText(R.string.pleaseWait));
        index += pos;
        setControls();
        // Forward or initial steps slide the picture out to the left and backward steps to the
        // right. setBitmap then mirrors the padding, so with width 1080 a forward step goes 0 to
        // -1080, flips to +1080 and later slides in to 0.
        padTo((pos >= 0 ? -1 : 1) * ivt.getWidth(), setBitmap);
    }

    private void padTo(int target, Runnable onEnd) {
        // The start padding is read now, so the slide continues from wherever a drag left the
        // view.
        getUiFactory().doLater(new Padder(onEnd, target, SystemClock.uptimeMillis(), ivt.getPaddingLeft()), 0);
    }

    private final class Padder
            implements Runnable {

        private final Runnable onEnd;
        private final long startTime;
        private final int oldPadding;
        private final float incrementPerMs;

        private Padder(Runnable onEnd, int target, long startTime, int oldPadding) {
            this.onEnd = onEnd;
            this.startTime = startTime;
            this.oldPadding = oldPadding;
            // For example, from 0 to -1080 over 100 ms gives -10.8 px per ms.
            incrementPerMs = (target - oldPadding) / (float) DURATIONMS;
        }

        public void run() {
            // Elapsed time is clamped to DURATIONMS, so the last frame lands exactly on the
            // target; the runnable re-posts itself until then, and onEnd runs once afterwards.
            long currentMs = Math.min(DURATIONMS, SystemClock.uptimeMillis() - startTime);
            ivt.setPadding(oldPadding + (int) (incrementPerMs * currentMs), 0, 0, 0);
            ivt.invalidate();
            if (currentMs < DURATIONMS) {
                ActivityImage.this.getUiFactory().doLater(this, 0);
            }
            else if (onEnd != null) {
                onEnd.run();
            }
        }

    }

    private void setControls() {
        // Buttons are hidden at either end of the series and show disabled drawables while
        // loading.
        prev.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
        prev.setImageResource(loading ? R.drawable.ic_btn_prev_d : R.drawable.ic_btn_prev_e);
        next.setVisibility(index == maxIndex ? View.GONE : View.VISIBLE);
        next.setImageResource(loading ? R.drawable.ic_btn_next_d : R.drawable.ic_btn_next_e);
    }

    private final Runnable gotoFirst = new Runnable() {
        public void run() {
            // The width is 0 before layout, so this re-posts itself until the view is measured.
            if (ivt.getWidth() == 0) {
                getUiFactory().doLater(this, 0);
            }
            else {
                ivt.setPadding(ivt.getWidth(), 0, 0, 0);
                int top = getSupportActionBar().getHeight();
                // Buttons sit below the action bar, raised by half of how far the icon exceeds 32
                // dp; a 96 px icon at density 2 exceeds 64 px by 32, giving 16 px. The same amount
                // trims their horizontal padding.
                top -= Math.max((prev.getDrawable().getIntrinsicHeight() - (32 * getResources().getDisplayMetrics().density)) / 2, 0);
                float adjustX = Math.max((prev.getDrawable().getIntrinsicWidth() - (32 * getResources().getDisplayMetrics().density)) / 2, 0);
                prev.setPadding((int) (prev.getPaddingLeft() - adjustX), top, 0, 0);
                next.setPadding(0, top, (int) (next.getPaddingRight() - adjustX), 0);
                gotoPicture(0);
            }
        }
    };

    private final Runnable setControl = new Runnable() {
        public void run() {
            loading = false;
            setControls();
            if (!pictureTooBig) {
                setSubtitle(null);
            }
        }
    };

    private final Runnable setBitmap = new Runnable() {
        public void run() {
            ivt.dispose();
            // Mirrors the padding so the incoming picture starts on the opposite side.
            ivt.setPadding(-ivt.getPaddingLeft(), 0, 0, 0);
            // The answer returns through processResult under the same action name.
            addJob(
                    "fetchBinary",
                    getBundleBuilder()
                            .put("id", itemId)
                            .put("mediaindex", index)
                            .put("fetchBitmap", true)
                            .build()
            );
        }
    };
}
