/*
 * Turns accelerometer and magnetometer readings into a compass heading and writes it to a
 * TextView. start registers this listener for both sensors at UI rate, and stop unregisters it
 * from all of them. Each event stores the latest vector of its kind. Once both kinds have arrived,
 * every event recomputes the heading from the pair.
 */
package com.valtaza.andmicrocscope.hdzoomcamera.Waxes_utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

/**
 * Works out the heading from the accelerometer and the magnetic field sensor and writes it, in
 * whole degrees, into a TextView.
 */
public class Compass implements SensorEventListener {

    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final SensorManager sensorManager;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * Both flags must be set before a heading is worked out, since the rotation matrix needs both
     * vectors.
     */
    private boolean hasGravity, hasGeomagnetic;
    private TextView azimuthTextView;
    private boolean showPoint;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * With showPoint the text also names the compass point, as in "45° NE".
     */
    public void setAzimuthTextView(TextView azimuthTextView, boolean showPoint) {
        this.azimuthTextView = azimuthTextView;
        this.showPoint = showPoint;
    }

    public void start() {
        listen(Sensor.TYPE_ACCELEROMETER);
        listen(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    private void listen(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else {
            // Any other sensor is taken as the magnetic field, as only these two are ever
            // registered.
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false when the readings can't give a matrix, for instance in
        // free fall; the text then keeps its last value.
        if (!hasGravity || !hasGeomagnetic || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        // getOrientation gives the azimuth in radians within −π..π. Adding 360 before the modulo
        // maps negatives into 0..359, so −90° becomes 270°.
        int azimuth = (Math.round((float) Math.toDegrees(orientation[0])) + 360) % 360;
        String text = azimuth + "°";
        if (showPoint) {
            // Each point spans 45° and the nearest one is chosen: 350° gives round(7.78) = 8, and
            // % 8 wraps it to N.
            text += " " + POINTS[Math.round(azimuth / 45f) % 8];
        }
        if (azimuthTextView != null) {
            azimuthTextView.setText(text);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
