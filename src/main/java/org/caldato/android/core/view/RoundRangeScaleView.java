/*
 * Draws a circular range selector and maps touches on its ring to range values. The picture is a
 * ring with tick lines, a highlighted arc between two markers, and two round marker handles.
 * Values map linearly onto one full turn that starts at 12 o'clock and runs clockwise, through
 * toScreen and toReal. Every draw and every touch callback builds a fresh Dims from the current
 * view size and actual range, so geometry follows resizes and range changes; onDraw also builds
 * Paints from that Dims. Touch positions pass between the overridden base class hooks as float
 * arrays {x, y, angle, radius}, extended with the two marker angles at drop.
 */
package org.caldato.android.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RoundRangeScaleView extends AbstractRangeScaleView {

    /**
     * Geometry snapshot in pixels, scaled by pit (two scaled-density units). Field initializers
     * run in order, so later fields may use earlier ones. Angles are degrees, 0 pointing right and
     * growing clockwise, as Canvas uses.
     */
    private class Dims {
        float pit = 2.0F * getResources().getDisplayMetrics().scaledDensity;
        /**
         * Touch tolerance.
         */
        float touchGap = 2f * pit;
        float scaleCenterX = getWidth() / 2;
        float scaleCenterY = getHeight() / 2;
        float markerRadius = 7.0f * pit;
        /**
         * Half the smaller view side, but never below 16 pit, matching getMinimumSize; the ring's
         * outer edge sits 3 pit inside it.
         */
        float fullRadius = Math.max(Math.min(getWidth(), getHeight()), 32f * pit) / 2;
        float scaleRadius = fullRadius - 3f * pit;
        float scaleThickness = 10.0f * pit;
        /**
         * Tick lines span the ring's thickness minus 2 pit at each edge.
         */
        float rateTop = scaleRadius - 2f * pit;
        float rateBottom = scaleRadius - scaleThickness + 2f * pit;
        float markerMin = toScreen(getActualMin());
        /**
         * Marker centres lie on the ring's midline, relative to the scale centre, which is the
         * origin once onDraw has translated the canvas.
         */
        float markerMinX = (scaleRadius - scaleThickness / 2) * (float) Math.cos(markerMin * Math.PI / 180);
        float markerMinY = (scaleRadius - scaleThickness / 2) * (float) Math.sin(markerMin * Math.PI / 180);
        float markerMax  = toScreen(getActualMax());
        float markerMaxX = (scaleRadius - scaleThickness / 2) * (float) Math.cos(markerMax * Math.PI / 180);
        float markerMaxY = (scaleRadius - scaleThickness / 2) * (float) Math.sin(markerMax * Math.PI / 180);
        /**
         * Clockwise sweep of the active arc from min to max. For example, min 300 and max 30 give
         * 30 - 300 + 360 = 90, and equal angles give a full 360.
         */
        float markerDifference = markerMax - markerMin <= 0 ? 360 + markerMax - markerMin : markerMax - markerMin;
        /**
         * Half the angular width of a marker plus the touch tolerance, as seen from the centre;
         * isInMarker uses it as the hit window around each marker angle.
         */
        float markerWidthAngle = (float)(Math.atan((markerRadius + touchGap) / (scaleRadius - scaleThickness / 2)) * 180.0 / Math.PI);

        RectF getCircle() {
            return new RectF(-scaleRadius, -scaleRadius, scaleRadius, scaleRadius);
        }

        /**
         * Calculates absolute angle (0 - 360) of the point set
         * relative to center of the round scale (0 points to the right, angles grow clockwise)
         */
        float getAngle(float x, float y) {
            float xDiff = x - scaleCenterX;
            float yDiff = y - scaleCenterY;
            // atan only covers -90..90, so 180 is added left of centre and 360 in the upper right
            // quadrant. For example, a diff of (-1, 1) gives -45 + 180 = 135 and (1, -1) gives -45
            // + 360 = 315. A zero x difference is handled apart: straight down gives 90, and
            // anything else, including the centre itself, gives 270.
            return (float)(xDiff == 0
                    ? (yDiff > 0 ? 90 : 270)
                    : (Math.atan(yDiff / xDiff)) * 180.0 / Math.PI + (xDiff < 0 ? 180 : (yDiff < 0 ? 360 : 0)));
        }

        /**
         * Calculates distance to center point of the scale
         */
        float getRadius(float x, float y) {
            float xDiff = x - scaleCenterX;
            float yDiff = y - scaleCenterY;
            return (float) Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2));
        }

        int getDrawStepCount() {
            int drawStepCount = getStepCount();
            // Perimeter of the ring midline. For example, perimeter 300 with 100 steps halves to
            // 50 (6 px apart), then 25 (12 px), then 12 (25 px), and 12 is returned.
            float perimeter = ((scaleRadius - scaleThickness / 2) * 2 * (float)Math.PI);
            // halve the step count while the rate lines are closer than 10 px
            while (!(perimeter / drawStepCount > 10)) {
                if (drawStepCount <= 6) {
                    // never draw fewer than 6 rate lines
                    drawStepCount = 6;
                    break;
                }
                drawStepCount /= 2;
            }
            return drawStepCount;
        }

        boolean isInScale(float radius) {
            return radius <= scaleRadius + touchGap && radius >= scaleRadius - scaleThickness - touchGap;
        }

        /**
         * Normalizes both markers to 0..360; when the arc wraps past 0, max is lifted by 360, and
         * so is the angle when it is below min. For example, min 300 and max 30 become 300..390,
         * and angle 10 becomes 370, which is inside.
         */
        boolean isInActiveScale(float angle, float radius) {
            float min = markerMin;
            if (min < 0) {
                min += 360;
            }
            float max = markerMax;
            if (max < 0) {
                max += 360;
            }
            if (max < min) {
                max += 360;
            }
            if (angle < min) {
                angle += 360;
            }
            return isInScale(radius) && min <= angle && angle <= max;
        }

        boolean isInMarkerMin(float angle,  float radius) {
            return isInMarker(radius, angle, markerMin);
        }

        boolean isInMarkerMax(float angle,  float radius) {
            return isInMarker(radius, angle, markerMax);
        }

        boolean isInScaleOrMarkers(float angle, float radius) {
            // do not check active scale diapason to allow clicking outer the diapason
            return isInScale(radius) || isInMarkerMin(angle, radius) || isInMarkerMax(angle, radius);
        }

        /**
         * Same unwrapping as isInActiveScale, around markerAngle plus or minus markerWidthAngle.
         * The radial band here is widened by two touch gaps on each side, wider than isInScale.
         */
        boolean isInMarker(float radius,  float angle, float markerAngle) {
            float min = markerAngle - markerWidthAngle;
            if (min < 0) {
                min += 360;
            }
            float max = markerAngle + markerWidthAngle;
            if (max < 0) {
                max += 360;
            }
            if (max < min) {
                max += 360;
            }
            if (angle < min) {
                angle += 360;
            }
            return radius <= scaleRadius + touchGap * 2 && radius >= scaleRadius - scaleThickness - touchGap * 2 && min <= angle && angle <= max;
        }

        boolean isApproximatelyTheSame(float x1, float y1, float x2, float y2) {
            // True when the two points lie less than 2 touchGap (4 pit) apart.
            return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2)) < touchGap * 2;
        }
    }

    private class Paints {
        Paint ratePaint = new Paint();
        Paint activeScalePaint = new Paint();
        Paint scalePaint = new Paint();
        Paint activeMarkerPaint = new Paint();
        Paint markerPaint = new Paint();
        int[] activeMarkerColors;
        int[] markerColors;

        /**
         * Radial stops are fractions of scaleRadius: transparent up to 1 pit inside the ring, then
         * colour 2 at the ring's inner edge, fading to colour 1 at the outer edge. At the smallest
         * scaleRadius of 13 pit the second stop is 1 - 11/13, about 0.15, so the stops stay
         * positive and ascending.
         */
        Paints(Dims dims) {
            // 1 Rate line paint
            ratePaint.setColor(colors.rateColor);
            ratePaint.setAntiAlias(true);

            // 2 Active Scale radial paint
            float[] activeScalePositions = new float[] { 0, 1 - (dims.scaleThickness + dims.pit) / dims.scaleRadius, 1 - dims.scaleThickness / dims.scaleRadius, 1};
            activeScalePaint.setDither(true);
            activeScalePaint.setAntiAlias(true);
            int[] activeScaleColors = new int[] {Color.TRANSPARENT, Color.TRANSPARENT, colors.activeScaleColor2, colors.activeScaleColor1};
            activeScalePaint.setShader(new RadialGradient(0, 0, dims.scaleRadius, activeScaleColors, activeScalePositions, Shader.TileMode.CLAMP));

            // 3 Scale radial paint
            scalePaint.setDither(true);
            scalePaint.setAntiAlias(true);
            int[] scaleColors = new int[] {Color.TRANSPARENT, Color.TRANSPARENT, colors.scaleColor2, colors.scaleColor1};
            // The plain scale reuses the active scale's stops, so both rings line up exactly.
            scalePaint.setShader(new RadialGradient(0, 0, dims.scaleRadius, scaleColors, activeScalePositions, Shader.TileMode.CLAMP));

            // 4 Active Marker sweep paint
            activeMarkerPaint.setDither(true);
            activeMarkerPaint.setAntiAlias(true);
            // Colour arrays are kept instead of shaders because each sweep gradient must be
            // centred on its own marker; getMarkerPaint builds it.
            activeMarkerColors = new int[] {colors.activeMarkerColor1, colors.activeMarkerColor2, colors.activeMarkerColor1};

            // 5 Marker sweep paint
            markerPaint.setDither(true);
            markerPaint.setAntiAlias(true);
            markerColors = new int[] {colors.markerColor1, colors.markerColor2, colors.markerColor1};
        }

        /**
         * Returns one shared Paint per flag and replaces its shader on every call, so each result
         * must be drawn before the next call with the same flag.
         */
        Paint getMarkerPaint(float x, float y, boolean active) {
            if (active) {
                activeMarkerPaint.setShader(new SweepGradient(x, y, activeMarkerColors, null));
                return activeMarkerPaint;
            } else {
                markerPaint.setShader(new SweepGradient(x, y, markerColors, null));
                return markerPaint;
            }
        }

    }
    public RoundRangeScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStrict(false);
    }

    public RoundRangeScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStrict(false);
    }

    public RoundRangeScaleView(Context context) {
        super(context);
        setStrict(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setupDraw();
        Dims dims = new Dims();
        Paints paints = new Paints(dims);

        /* Scale background */
        canvas.translate(dims.scaleCenterX, dims.scaleCenterY);
        // From here on the scale centre is the origin, so getCircle and the marker coordinates are
        // centre-relative. The disc and the arc below use gradients that are transparent near the
        // centre, so only the ring part shows, even though the arc is drawn as a wedge from the
        // centre.
        canvas.drawCircle(0, 0, dims.scaleRadius, paints.scalePaint);

        /* Scale */
        canvas.drawArc(
                dims.getCircle(),
                dims.markerMin,
                dims.markerDifference,
                true,
                paints.activeScalePaint);

        int drawStepCount = dims.getDrawStepCount();

        // Each pass rotates by another 360 / n before drawing a line along the y axis between
        // rateTop and rateBottom. After the loop the canvas has turned a full circle back to its
        // start, which the unrotated marker coordinates below rely on.
        for (int i = 0; i < drawStepCount; i++) {
            // draw rate
            canvas.rotate(360f / drawStepCount);
            canvas.drawLine(0, dims.rateTop, 0, dims.rateBottom, paints.ratePaint);
        }

        /* Markers */
        switch (getDrag()) {
            // The marker being dragged is drawn second so it sits on top when the two overlap;
            // with no drag, max is drawn over min.
            case MIN:
                // min marker over
                canvas.drawCircle(dims.markerMaxX, dims.markerMaxY, dims.markerRadius, paints.getMarkerPaint(dims.markerMaxX, dims.markerMaxY, false));
                canvas.drawCircle(dims.markerMinX, dims.markerMinY, dims.markerRadius, paints.getMarkerPaint(dims.markerMinX, dims.markerMinY, true));
                break;
            case MAX:
                // max marker over
                canvas.drawCircle(dims.markerMinX, dims.markerMinY, dims.markerRadius, paints.getMarkerPaint(dims.markerMinX, dims.markerMinY, false));
                canvas.drawCircle(dims.markerMaxX, dims.markerMaxY, dims.markerRadius, paints.getMarkerPaint(dims.markerMaxX, dims.markerMaxY, true));
                break;
            case SCALE:
            case NONE:
                // max marker over
                canvas.drawCircle(dims.markerMinX, dims.markerMinY, dims.markerRadius, paints.getMarkerPaint(dims.markerMinX, dims.markerMinY, false));
                canvas.drawCircle(dims.markerMaxX, dims.markerMaxY, dims.markerRadius, paints.getMarkerPaint(dims.markerMaxX, dims.markerMaxY, false));
                break;
            default:
                break;
        }
    }

    /**
     * Converts real value to watch hand absolute angle
     */
    private float toScreen(float value) {
        // Number from 0 to 1
        float angle1_0 = (value - getMin()) / (getMax() - getMin());
        // Angle from beginning of watch scale
        float angle = 360f * angle1_0;
        // Shift so that the beginning of the scale is at 12 o'clock
        angle = angle - 90;
        // Translating negative angles to 0 - 360 range
        return angle < 0 ? angle + 360 : angle;
    }

    /**
     *  Converts watch hand absolute angle to real value
     */
    private float toReal(float angle) {
        // Scale angle
        angle = angle + 90;
        // Scaling angles from 0 - 450 range
        angle = angle > 360 ? angle - 360 : angle;
        // Scaling angles from 0 - 360 range
        angle = angle < 0 ? angle + 360 : angle;
        // Number from 0 to 1
        float value1_0 = angle / 360;
        // Example with min 0 and max 100: angle 0 (3 o'clock) becomes 90, giving 0.25 and value
        // 25, which toScreen maps back to 0. The result is clamped to getMin()..getMax().
        return Math.max(getMin(), Math.min(getMax(), getMin() + (getMax() - getMin()) * value1_0));
    }

    @Override
    protected float[] getMinimumSize() {
        Dims dims = new Dims();
        // Square whose side is the full diameter, so never less than 32 pit.
        return new float[] {dims.fullRadius * 2, dims.fullRadius * 2};
    }

    @Override
    // x, y, deg, radius
    protected float[] getCurrentPos(MotionEvent event) {
        Dims dims = new Dims();
        // Every hook below reads the array in this index order: {x, y, angle, radius}.
        return new float[] {event.getX(), event.getY(), dims.getAngle(event.getX(), event.getY()), dims.getRadius(event.getX(), event.getY())};
    }



    @Override
    protected void setFull(float[] currentPos) {
        // Collapses the range to the single value under the touch angle.
        float minMax = normalizeValue(toReal(currentPos[2]));
        setActuals(minMax, minMax);
    }

    @Override
    protected boolean isApproximatelyTheSame(float[] currentPos, float[] lastPos) {
        return new Dims().isApproximatelyTheSame(currentPos[0], currentPos[1], lastPos[0], lastPos[1]);
    }

    @Override
    protected boolean isInScale(float[] currentPos) {
        return new Dims().isInScale(currentPos[3]);
    }

    @Override
    protected boolean isInScaleOrMarkers(float[] currentPos) {
        return new Dims().isInScaleOrMarkers(currentPos[2], currentPos[3]);
    }

    @Override
    protected float[] extendDropPosition(float[] lastPos) {
        Dims dims = new Dims();
        // Appends the marker angles at drop as indexes 4 and 5. The SCALE case of setDrag shifts
        // from these, so the offset does not pile up across move events.
        return new float[] {lastPos[0], lastPos[1], lastPos[2], lastPos[3], dims.markerMin, dims.markerMax};
    }

    @Override
    protected Drag calculateDragClick(float[] currentPos) {
        Drag drag;
        Dims dims = new Dims();
        // Distances are taken the short way round the circle, folded into 0..180.
        float distanceToMin = Math.abs(dims.markerMin - currentPos[2]);
        float distanceToMax = Math.abs(dims.markerMax - currentPos[2]);
        if (distanceToMin > 180) {
            distanceToMin = 360 - distanceToMin;
        }
        if (distanceToMax > 180) {
            distanceToMax = 360 - distanceToMax;
        }
        // On a tie, the side of the touch decides. For example, with min 0 and max 90, a touch at
        // 45 is 45 from each; 0 - 45 + 360 = 315 > 180 picks MIN. A touch at 225 gives 135 and
        // picks MAX.
        if (distanceToMin == distanceToMax) {
            float angle = dims.markerMin - currentPos[2];
            if (angle < 0) {
                angle += 360;
            }
            drag = angle > 180 ? Drag.MIN : Drag.MAX;
        } else {
            drag = distanceToMin < distanceToMax ? Drag.MIN : Drag.MAX;
        }
        return drag;
    }


    @Override
    // check drag markers
    protected Drag calculateDrag(float[] currentPos, float[] lastPos) {
        Drag drag;
        Dims dims = new Dims();
        // Hit testing uses the press position, not the current one.
        boolean isInMarkerMin = dims.isInMarkerMin(lastPos[2], lastPos[3]);
        boolean isInMarkerMax = dims.isInMarkerMax(lastPos[2], lastPos[3]);
        if (isInMarkerMin || isInMarkerMax) {
            // When both markers are hit, as when they overlap, movement direction chooses: a
            // decreasing angle drags MIN, otherwise MAX. A single hit drags that marker. Otherwise
            // a press inside the active arc drags the whole range.
            drag = (isInMarkerMin && isInMarkerMax ? !(currentPos[2] < lastPos[2]) : !isInMarkerMin)
                    ? Drag.MAX
                    : Drag.MIN;
        } else {
            drag = dims.isInActiveScale(lastPos[2], lastPos[3]) ? Drag.SCALE : Drag.NONE;
        }
        return drag;
    }

    /**
     * Sets markers position according to the drag
     * @param drag current drag mode
     * @param currentPos {x, y, angle, radius}
     * @param lastPos {x, y, angle, radius, minAngle, maxAngle}
     */
    @Override
    protected void setDrag(Drag drag, float[] currentPos, float[] lastPos) {
        switch (drag) {
            case MIN:
                setActualMin(toReal(currentPos[2]));
                setChanged();
                break;
            case MAX:
                setActualMax(toReal(currentPos[2]));
                setChanged();
                break;
            case SCALE:
                // Wrapping to -180..180 stops a jump when crossing 0. For example, last 350 and
                // current 10 give 340, wrapped to -20, so both stored marker angles move 20
                // degrees clockwise.
                float aDiff = lastPos[2] - currentPos[2];
                // angle should be in range of -180 to 180
                aDiff = aDiff > 180 ? aDiff - 360 : (aDiff < -180 ? 360 + aDiff : aDiff);
                // The stored angle minus aDiff can lie between -180 and 540; toReal's +90 and its
                // single wrap each way bring it back into 0..360.
                setActualMin(toReal(lastPos[4] - aDiff));
                setActualMax(toReal(lastPos[5] - aDiff));
                setChanged();
                break;
            default:
                break;
        }
    }
}
