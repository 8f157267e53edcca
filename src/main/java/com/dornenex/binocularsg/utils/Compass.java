/*
 * Listens to the accelerometer and the magnetic field sensor at game rate. Once both have sent at
 * least one reading, each event turns the latest pair into a rotation matrix and an azimuth in
 * degrees, from 0 up to but not including 360. Each event then updates the CompassView and the
 * TextView if they are set, so the views can be attached before or after start. start registers
 * nothing if either sensor is missing, and stop unregisters both.
 */
package com.dornenex.binocularsg.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import java.util.Locale;

/**
 * Works out the heading from the accelerometer and the magnetic field sensor, and shows it on a
 * CompassView and a TextView.
 */
public class Compass implements SensorEventListener {

    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final SensorManager sensorManager;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * Each flag stays false until its sensor has sent an event, so the matrix is never built from
     * a zero-filled initial array.
     */
    private boolean hasGravity, hasGeomagnetic;
    private CompassView compassView;
    private TextView azimuthTextView;
    private boolean showDirection;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setArrowImageView(CompassView compassView) {
        this.compassView = compassView;
    }

    public void setAzimuthTextView(TextView textView, boolean showDirection) {
        this.azimuthTextView = textView;
        this.showDirection = showDirection;
    }

    public void start() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer == null || magnetometer == null) return;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false for degenerate input, such as near free fall; the
        // previous heading then stays on screen.
        if (!hasGravity || !hasGeomagnetic || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        // getOrientation gives the azimuth in radians from -π to π, so -90 degrees becomes 270
        // here.
        float azimuth = ((float) Math.toDegrees(orientation[0]) + 360) % 360;

        if (compassView != null) {
            compassView.setDegrees(azimuth);
        }
        if (azimuthTextView != null) {
            // Rounding 359.6 gives 360, which the modulo turns into 0.
            int degrees = Math.round(azimuth) % 360;
            String text = degrees + "°";
            if (showDirection) {
                // Each direction covers 45 degrees centred on its heading. An azimuth of 22 gives
                // 22/45 = 0.49, which rounds to 0 (N), and 23 rounds to 1 (NE). An azimuth of 350
                // gives 7.78, which rounds to 8 and wraps to N.
                text += " " + DIRECTIONS[Math.round(azimuth / 45) % 8];
            }
            azimuthTextView.setText(text);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
