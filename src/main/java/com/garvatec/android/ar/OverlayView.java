package com.garvatec.android.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.garvatec.android.ClockHelper;
import com.garvatec.android.poly.ClockEntry;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import name.raltelio.common.astro.position.OrbitalPosition;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.astro.position.SunPosition;

/**
 * Transparent layer over the camera preview (R.id.camera_overlay). It draws the horizon, the
 * compass points, and today's paths of the sun and the moon for the selected place, with their
 * positions now. ARFragment sets yaw (true heading), pitch and roll in degrees; CameraPreview
 * hands over the camera parameters, the preview size and the display rotation, which give the
 * field of view. The rotation-vector sensor, while registered, redraws the layer at sensor rate.
 */
public class OverlayView extends View implements SensorEventListener {
    /** Minutes between the points of a path. */
    private static final int PATH_STEP_MINUTES = 10;
    private static final String[] COMPASS_POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public Camera.Parameters cameraParameters;
    public int previewWidth, previewHeight, displayRotation;
    public float yaw, pitch, roll;

    private ClockEntry location;
    // Altitude and azimuth in degrees, one pair per path point, for the day of pathDayStart.
    private float[] sunPath, moonPath;
    private long pathDayStart = Long.MIN_VALUE;
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            moonPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            horizonPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SensorManager sensorManager;
    private boolean sensorRegistered;

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        sunPaint.setColor(Color.rgb(255, 200, 0));
        sunPaint.setStyle(Paint.Style.STROKE);
        sunPaint.setStrokeWidth(3 * density);
        moonPaint.set(sunPaint);
        moonPaint.setColor(Color.rgb(200, 210, 230));
        horizonPaint.setColor(Color.argb(160, 255, 255, 255));
        horizonPaint.setStrokeWidth(density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public ClockEntry getLocation() {
        return location;
    }

    /** The place whose sky is drawn. The paths are recomputed for it. */
    public void setLocation(ClockEntry location) {
        this.location = location;
        pathDayStart = Long.MIN_VALUE;
        postInvalidate();
    }

    public void registerRotationVectorSensor() {
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null && !sensorRegistered)
            sensorRegistered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void unregisterRotationVectorSensor() {
        if (sensorRegistered)
            sensorManager.unregisterListener(this);
        sensorRegistered = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        postInvalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterRotationVectorSensor();
        super.onDetachedFromWindow();
    }

    /** Horizontal and vertical field of view of the screen, in degrees. */
    private float[] fieldOfView() {
        float horizontal = 60f, vertical = 45f;
        if (cameraParameters != null) {
            horizontal = cameraParameters.getHorizontalViewAngle();
            vertical = cameraParameters.getVerticalViewAngle();
        }
        // The camera sensor is landscape; at a display rotation of 90 or 270 its axes are swapped
        // on screen.
        return displayRotation % 180 == 90 ? new float[]{vertical, horizontal} : new float[]{horizontal, vertical};
    }

    private void computePaths(Location where, DateTimeZone zone, long now) {
        long dayStart = new DateTime(now, zone).withTimeAtStartOfDay().getMillis();
        if (dayStart == pathDayStart && sunPath != null)
            return;
        int count = 24 * 60 / PATH_STEP_MINUTES + 1;
        sunPath = new float[2 * count];
        moonPath = new float[2 * count];
        for (int i = 0; i < count; i++) {
            long t = dayStart + i * PATH_STEP_MINUTES * 60000L;
            store(sunPath, i, new SunPosition(t, where));
            store(moonPath, i, new MoonPosition(t, where));
        }
        pathDayStart = dayStart;
    }

    private static void store(float[] path, int i, OrbitalPosition position) {
        path[2 * i] = (float) Math.toDegrees(position.getAltitude());
        path[2 * i + 1] = (float) Math.toDegrees(position.getAzimuth());
    }

    /** Signed difference a - b folded into [-180, 180). */
    private static float angleDiff(float a, float b) {
        float d = (a - b) % 360f;
        if (d < -180f) d += 360f;
        else if (d >= 180f) d -= 360f;
        return d;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ClockEntry entry = location;
        Location where = entry == null ? null : entry.getLocation();
        int width = previewWidth > 0 ? previewWidth : getWidth(),
                height = previewHeight > 0 ? previewHeight : getHeight();
        if (where == null || width <= 0 || height <= 0)
            return;
        long now = ClockHelper.getNowMillis();
        computePaths(where, entry.getZone(), now);

        float[] fov = fieldOfView();
        float perDegreeX = width / fov[0], perDegreeY = height / fov[1];
        float cx = width / 2f, cy = height / 2f;
        canvas.save();
        canvas.rotate(-roll, cx, cy);

        // horizon and compass points
        float horizonY = cy + pitch * perDegreeY;
        canvas.drawLine(cx - width, horizonY, cx + width, horizonY, horizonPaint);
        for (int i = 0; i < COMPASS_POINTS.length; i++) {
            float dx = angleDiff(i * 45f, yaw);
            if (Math.abs(dx) <= fov[0])
                canvas.drawText(COMPASS_POINTS[i], cx + dx * perDegreeX, horizonY - textPaint.getTextSize() / 2, textPaint);
        }

        drawPath(canvas, sunPath, sunPaint, cx, horizonY, perDegreeX, perDegreeY, fov[0]);
        drawPath(canvas, moonPath, moonPaint, cx, horizonY, perDegreeX, perDegreeY, fov[0]);
        float radius = 2 * textPaint.getTextSize() / 3;
        drawBody(canvas, new SunPosition(now, where), sunPaint, cx, horizonY, perDegreeX, perDegreeY, radius);
        drawBody(canvas, new MoonPosition(now, where), moonPaint, cx, horizonY, perDegreeX, perDegreeY, radius);
        canvas.restore();
    }

    /**
     * A path is drawn only above the horizon and within one field of view of the heading either
     * side; it breaks where it leaves that area.
     */
    private void drawPath(Canvas canvas, float[] path, Paint paint, float cx, float horizonY,
                          float perDegreeX, float perDegreeY, float limit) {
        Path line = new Path();
        boolean open = false;
        for (int i = 0; i < path.length / 2; i++) {
            float altitude = path[2 * i], dx = angleDiff(path[2 * i + 1], yaw);
            if (altitude < 0 || Math.abs(dx) > limit) {
                open = false;
                continue;
            }
            float x = cx + dx * perDegreeX, y = horizonY - altitude * perDegreeY;
            if (open)
                line.lineTo(x, y);
            else
                line.moveTo(x, y);
            open = true;
        }
        canvas.drawPath(line, paint);
    }

    private void drawBody(Canvas canvas, OrbitalPosition position, Paint paint, float cx, float horizonY,
                          float perDegreeX, float perDegreeY, float radius) {
        float altitude = (float) Math.toDegrees(position.getAltitude()),
                dx = angleDiff((float) Math.toDegrees(position.getAzimuth()), yaw);
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx + dx * perDegreeX, horizonY - altitude * perDegreeY, radius, paint);
        paint.setStyle(style);
    }
}
