package com.weldano.playrtc.util.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.weldano.playrtc.util.log.Logger;

/**
 * Watches the proximity sensor and runs the given Runnable on each reading it reports (the sensor
 * reports on change). A value below the sensor's maximum range counts as near. On a device with no proximity sensor,
 * start returns false and the state stays far.
 */
public class PlayRTCProximitySensor implements SensorEventListener {
	private static final String LOG_TAG = "PlayRTCProximitySensor";

	private final Runnable onSensorStateListener;
	private final SensorManager sensorManager;
	private Sensor proximitySensor = null;
	private boolean started = false;
	private boolean lastStateReportIsNear = false;

	public static PlayRTCProximitySensor create(Context context, Runnable sensorStateListener) {
		return new PlayRTCProximitySensor(context, sensorStateListener);
	}

	private PlayRTCProximitySensor(Context context, Runnable sensorStateListener) {
		onSensorStateListener = sensorStateListener;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Repeated calls do nothing until stop runs.
	 */
	public boolean start() {
		if (started) {
			return true;
		}
		// The sensor is looked up once and kept, so a start after stop reuses it without a second
		// lookup.
		if (proximitySensor == null && sensorManager != null) {
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
		if (proximitySensor == null) {
			Logger.w(Logger.CF, LOG_TAG, "no proximity sensor");
			return false;
		}
		// If registerListener fails, started stays false and the next start tries to register
		// again.
		started = sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		return started;
	}

	public void stop() {
		if (!started) {
			return;
		}
		// The started check above keeps unregister from running twice or before any register.
		sensorManager.unregisterListener(this, proximitySensor);
		started = false;
	}

	public boolean sensorReportsNearState() {
		return lastStateReportIsNear;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float distance = event.values[0];
		// The comparison is strict, so a reading equal to the maximum range counts as far.
		lastStateReportIsNear = distance < proximitySensor.getMaximumRange();
		Logger.d(Logger.CF, LOG_TAG, "proximity " + (lastStateReportIsNear ? "near" : "far"));
		// The listener gets no argument and reads the new state through sensorReportsNearState.
		if (onSensorStateListener != null) {
			onSensorStateListener.run();
		}
	}
}
