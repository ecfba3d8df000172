package sk.renvavia.profiler;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

///@startuml doc-files/ShakeListener_1.png
///note as n1
/// * Idea:
///   	2 Taps + measure speed
///&nbsp;&nbsp;&nbsp; 
///   *Logic:
///&nbsp;&nbsp;&nbsp; 
///   * Change duration = 1000 (milliseconds)
///&nbsp;&nbsp;&nbsp;
///     * Shake Count = 2
///&nbsp;&nbsp;&nbsp;
///     * Shake duration = 100
///&nbsp;&nbsp;&nbsp;
///     * Force Threshold = 1.8f
///&nbsp;&nbsp;&nbsp;
///     * Buffer array length = 20
///end note
///@enduml

/**
 * ShakeListener listens to the accelerometer.
 * When shake detected, it fires OnShakeListener.onShake()
 */
public class ShakeListener implements SensorEventListener {

	// Minimum time in ms between processed sensor events.
	private static final int TIME_THRESHOLD = 40;
	// Number of taps for state shake.
	private static final int SHAKE_COUNT = 2;
	// Duration in ms to reset the taps counter.
	private static final int SHAKE_DURATION = 1000;
	// Minimum time needed to confirm a tap.
	private static final int SHAKE_TIME = 100;
	// Minimum force to considerate the tap a change.
	private static final float FORCE_THRESHOLD = 1.8f;
	// Size of the buffer, array filled with the taps speed.
	private static final int SHAKE_VALUES = 20;

	private SensorManager mSensorMgr;
	private float mAccelLast, mAccelCurrent, mAccel;
	private long mLastTime, mLastForce;
	private int mShakeCount = 0;
	private Context mContext = null;
	private OnShakeListener mShakeListener;
	private Buffer mBuffer;
	private Sensor mAccelerometer;
	private final static String TAG = "ShakeListener";

	public interface OnShakeListener {
		public void onShake();
	}

	/**
	 * Registers for accelerometer events at once and throws UnsupportedOperationException if that
	 * fails. setOnShakeListener must follow before events arrive, since it creates the buffer
	 * onSensorChanged uses.
	 */
	public ShakeListener(Context context) {
		mContext = context;
		resume();
	}

	/**
	 * Each call also replaces the buffer, dropping all stored samples.
	 */
	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
		mBuffer = new Buffer(SHAKE_VALUES, FORCE_THRESHOLD, SHAKE_TIME);
	}

	public static boolean shakeSupported(Context ctx) {
		SensorManager sManager = (SensorManager) ctx
				.getSystemService(Context.SENSOR_SERVICE);
		if (sManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			return true;
		} else {
			return false;
		}

	}

	public void resume() {
		mSensorMgr = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorMgr == null) {
			throw new UnsupportedOperationException("Sensors not supported");
		}
		mAccelerometer = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		boolean supported = mSensorMgr.registerListener(this,
				mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		if (!supported) {
			mSensorMgr.unregisterListener(this, mAccelerometer);
			throw new UnsupportedOperationException(
					"Accelerometer not supported");
		}
	}

	/**
	 * A repeated call does nothing, since the manager reference is cleared.
	 */
	public void pause() {
		if (mSensorMgr != null) {
			mSensorMgr.unregisterListener(this, mAccelerometer);
			mSensorMgr = null;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent se) {
		if (se.sensor == mAccelerometer) {
			long now = System.currentTimeMillis();

			if ((now - mLastForce) > SHAKE_DURATION) {
				// no tap within SHAKE_DURATION, reset the counter
				mShakeCount = 0;
			}

			// Events less than 40 ms after the last processed one are dropped entirely.
			if ((now - mLastTime) > TIME_THRESHOLD) {
				float x = se.values[0];
				float y = se.values[1];
				float z = se.values[2];
				mAccelLast = mAccelCurrent;
				mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
				// Change of the vector magnitude between processed samples; a steady pose gives
				// about 0 whatever the orientation, e.g. 9.8 then 12.0 gives 2.2.
				float delta = mAccelCurrent - mAccelLast;
				mAccel = mAccel * 0.9f + delta; // perform low-cut filter

				if (mBuffer.Tap(delta)) {
					mShakeCount++;
					mLastForce = now; // set timeReset T2
					// The count is not reset after firing, so every further tap within 1000 ms of
					// the previous one fires again.
					if (mShakeCount >= SHAKE_COUNT) {
						Log.d(TAG, "Shake");
						mShakeListener.onShake();
					}
				}
				mLastTime = now;
			}
		}
	}

	/**
	 * Ring buffer of acceleration changes used to detect a single tap.
	 */
	class Buffer {
		int len;
		// array of stored accelerometer
		float[] values;
		long[] times;
		float minSpeed;
		int pointer;
		int count;
		int deltaTime;

		Buffer(int length, float minSpeed, int deltaTime_) {
			len = length;
			values = new float[length];
			times = new long[length];
			this.minSpeed = minSpeed;
			deltaTime = deltaTime_;
			pointer = 0;
			count = 0;
		}

		private void add(float val) {
			values[pointer] = val;
			times[pointer] = System.currentTimeMillis();
			pointer++;
			// Wraps to slot 0; count stops at len, so at most the last 20 samples are held.
			if (pointer >= len) {
				pointer = 0;
			}
			if (count < len) {
				count++;
			}
		}

		/**
		 * Slots are scanned in index order, not arrival order, and only samples at or after
		 * timeReset count. The threshold starts at 0.8 * 1.8 = 1.44 and each hit resets its base
		 * to that value's magnitude: after 2.0, a negative must fall below -1.6, so -1.5 is not
		 * counted.
		 */
		private boolean Tapped(long timeReset) {
			int negative_num = 0;
			int positive_num = 0;
			float minSpeed1 = minSpeed;
			// check minimum 1 negative and positive value
			for (int i = 0; i < count; i++) {
				if (times[i] >= timeReset) {
					if (values[i] > 0.8 * minSpeed1) {
						positive_num++;
						minSpeed1 = Math.abs(values[i]);
					}
					if (values[i] < -0.8 * minSpeed1) {
						minSpeed1 = Math.abs(values[i]);
						negative_num++;
					}
				}
			}
			return (positive_num >= 1) & (negative_num >= 1);
		}

		public boolean Tap(float val1) {
			add(val1);
			boolean ret = Tapped(System.currentTimeMillis() - deltaTime); // (now - SHAKE_TIME)
			if (ret) {
				// Emptying the buffer after a tap keeps the same samples from counting toward the
				// next one.
				count = 0;
				pointer = 0;
			}
			return ret;
		}
	}
}
