package sk.renvavia.profiler;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.Log;

/**
 * Simple double tap detection on the accelerometer Z axis.
 */
public class TapDetection {
	// the accelerometer (linear acceleration)
	private Sensor mAccelerometer;

	// time (System.currentTimeMillis()) of last accelerometer x, y, z values.
	private long lastTime;

	// time (System.currentTimeMillis()) of last detected tap.
	private long lastTappedTime;

	// the z value and new_z from the accelerometer
	private float z, last_z, new_z;

	private Buffer speedBuffer;

	private final String TAG = "Test";

	/**
	 * constructor for single action
	 * 
	 * @param accelerometer
	 *            - pointer, on static accelerometer
	 */
	TapDetection(Sensor accelerometer) {
		mAccelerometer = accelerometer;
		// -1 makes the first event's time step huge, so its speed is near 0, and keeps the first
		// tap from pairing with anything.
		lastTime = -1;
		lastTappedTime = -1;
		// 20 samples, speed threshold 40 per second, 200 ms window.
		speedBuffer = new Buffer(20, 40, 200);
	}

	/**
	 * @param event
	 *            - sensor event form sensor
	 * @return true when a second tap follows the previous one within 700
	 *         milliseconds.
	 */
	public boolean DoubleTapped(SensorEvent event) {
		boolean doubleTapped = false;
		if (event.sensor == mAccelerometer) {
			long currTime = System.currentTimeMillis();
			long deltaTime = currTime - lastTime;
			lastTime = currTime;

			// extract the z acceleration
			new_z = event.values[2];
			z = new_z - last_z;
			// Change in z per ms scaled to per second, e.g. 0.4 over 10 ms gives 40.
			// Two events in the same millisecond give no speed, so they cannot make a tap.
			float speed = deltaTime > 0 ? (z / deltaTime * 1000) : 0; // per second
			// Speeds of magnitude up to 1 never enter the buffer.
			if (Math.abs(speed) > 1) {
				if (speedBuffer.Tap(speed)) {
					// A second tap within 700 ms makes a double tap; resetting to -1 makes the
					// next tap start a new pair.
					if (currTime - lastTappedTime < 700) {
						doubleTapped = true;
						lastTappedTime = -1;
					} else {
						lastTappedTime = currTime;
					}
					Log.d(TAG,
							String.format("z = %7.3f, speed = %7.3f", new_z,
									speed)
									+ ", Tap ");
				} else {
					Log.d(TAG, String.format("z = %7.3f, speed = %7.3f", new_z,
							speed));
				}
			} // ignore speed up to 1

			// Updated for every accelerometer event, including those ignored above.
			last_z = new_z;
		}

		return doubleTapped;
	}

	/**
	 * Ring buffer of Z speeds used to detect a single tap.
	 */
	class Buffer {
		int len;
		// array of stored accelerometer
		float[] values;
		long[] times;
		int minSpeed;
		int pointer;
		int count;
		int deltaTime;

		Buffer(int length, int minSpeed, int deltaTime_) {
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
			if (pointer >= len) {
				pointer = 0;
			}
			if (count < len) {
				count++;
			}
		}

		/**
		 * Needs at least two samples above minSpeed1 and two below its negative, all at or after
		 * timeReset; unlike ShakeListener, the threshold stays fixed.
		 */
		private boolean Tapped(float minSpeed1, long timeReset) {
			int negative_num = 0;
			int positive_num = 0;
			// check minimum 2 negative and positive value
			for (int i = 0; i < count; i++) {
				if (times[i] >= timeReset) {
					if (values[i] > minSpeed1) {
						positive_num++;
					}
					if (values[i] < -minSpeed1) {
						negative_num++;
					}
				}
			}
			return (positive_num >= 2) & (negative_num >= 2);
		}

		public boolean Tap(float val1) {
			add(val1);
			boolean ret = Tapped(minSpeed, System.currentTimeMillis()
					- deltaTime); // (now - deltaTime)
			if (ret) {
				// Emptying the buffer after a tap keeps its samples from counting again.
				count = 0;
				pointer = 0;
			}
			return ret;
		}
	}

}
