/*
 * Turns sensor readings into shake events. A low-pass filter estimates gravity, and the remainder
 * is linear acceleration. Readings whose largest axis exceeds 6 count toward a shake. More than
 * two of them within 500 ms of the first call listener.onShake and restart counting.
 */
package com.torvaza;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener {
     
    // minimum acceleration needed for a movement to be considered a shake
    private static final float SHAKE_ACCELERATION_THRESHOLD = 6.0f;
    /**
     * Weight kept on the previous gravity estimate; each new sample contributes 20%.
     */
    private static final float ALPHA = 0.8f;
    private static final int SHAKES_COUNT = 2; 
    private static final long SHAKE_BETWEEN = 500; 

    public interface OnShakeListener {
    	public void onShake();
    }

    private OnShakeListener listener;

    private float[] gravity = { 0, 0, 0 };
    private float[] linearAcceleration = { 0, 0, 0 };
    long lastShakeTime = 0;
    int shakeCount = 0;

    // public constructor
    public ShakeDetector(OnShakeListener listener) {
      this.listener = listener;
    }
     
	public void onSensorChanged(SensorEvent event) {
       filterAcceleration(event);

       // if the filtered acceleration is bigger than the threshold, 
       //  we can consider this a shake
       if (maxLinearAcceleration() > SHAKE_ACCELERATION_THRESHOLD) {
            long curTime = System.currentTimeMillis();
        	// The first strong reading starts the window at difference 0 and is counted. At t=0,
        	// 100 and 200 ms the count reaches 1, 2 and 3, and the third reading fires.
        	if(lastShakeTime==0) lastShakeTime = curTime;
            if ((curTime - lastShakeTime) > SHAKE_BETWEEN) {
            	// A reading after the window only clears the state and is not counted; the next
            	// strong reading starts a new window.
            	resetShake();
            } else {
                shakeCount++;
                if (shakeCount>SHAKES_COUNT) {
                    listener.onShake();
                    resetShake();
                }
            }
       }
    }
 
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//Nothing to do
	}

	private void filterAcceleration(SensorEvent event) {
        // Gravity starts at zero. For a steady 9.8 on one axis, linear acceleration runs 7.84,
        // 6.27 and then 5.02, so only the first two readings exceed the threshold.
        gravity[0] = ALPHA * gravity[0] + (1 - ALPHA) * event.values[0];
        gravity[1] = ALPHA * gravity[1] + (1 - ALPHA) * event.values[1];
        gravity[2] = ALPHA * gravity[2] + (1 - ALPHA) * event.values[2];
 
        linearAcceleration[0] = event.values[0] - gravity[0];
        linearAcceleration[1] = event.values[1] - gravity[1];
        linearAcceleration[2] = event.values[2] - gravity[2];
    }
 
    // returns the maximum acceleration value of any of the three axes
    private float maxLinearAcceleration() {
       // Only positive values win, so a strong negative acceleration on an axis never counts.
       float max = linearAcceleration[0];
       if (linearAcceleration[1] > max) max = linearAcceleration[1];
       if (linearAcceleration[2] > max) max = linearAcceleration[2];
       return max;
    }
    
    private void resetShake(){
    	lastShakeTime = 0;
        shakeCount = 0;
    }
}
