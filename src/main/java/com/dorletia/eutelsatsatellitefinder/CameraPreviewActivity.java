/*
 * Shows a camera preview with a drawing view on top, fed azimuth, elevation and polarisation from
 * the launching intent, plus a button that switches between position and polarisation modes. Each
 * accelerometer or magnetic reading passes through a ten-sample moving average and then a low-pass
 * filter. The result is stored in a static array, and the overlay is invalidated so it redraws. A
 * screen-bright wake lock is acquired in onCreate, onStart and onResume and released in onStop and
 * onDestroy. The sensor listeners are removed only in onDestroy.
 */
package com.dorletia.eutelsatsatellitefinder;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;

public class CameraPreviewActivity extends Activity implements OnClickListener {

	CameraAugmentedView mPreview;
	/**
	 * Null until the first reading arrives. After that, smoothSensorValues keeps this array and
	 * updates it in place, so the same array object is reused on every reading.
	 */
	public static float[] accelerometerValues = null;
	public static float[] magneticValues = null;
	/**
	 * Weight given to each new sample by the low-pass filter. For example, a stored 10 and a new
	 * 20 give 10 + 0.2 × 10 = 12.
	 */
	static final float ALPHA = 0.20f;
	protected SensorEventListener myAccelerometerEventListener;
	protected SensorEventListener myMagneticEventListener;
	long azimuth;
	long elevation;
	long polarisation;
	long calculateAzimuth;
	long calculateElevation;
	long calculatePolarisation;
	long actualAzimuth;
	long actualElevation;
	long timer;
	long oldtimer;
	WakeLock wl;
	PowerManager pm;
	/**
	 * Cleared in onCreate and flipped by onClick; the camera preview runs only while this is
	 * false.
	 */
	public static boolean polarisationView = false;
	Button buttonCanvas;
	public static String langue ="";
	/**
	 * Length of each ring buffer. The buffers start as zeros, so until ten readings have arrived
	 * the empty slots pull the average toward zero.
	 */
	final int NB_VALUES_SENSOR_TO_AVERAGE = 10;
	float xValsAcc[] = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	float yValsAcc[] = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	float zValsAcc[] = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	/**
	 * Index of the slot written last. It is advanced before writing, so the first reading goes
	 * into slot 1, not slot 0.
	 */
	int averageCountAcc = 0;
	
	float xValsMag[] = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	float yValsMag[] = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	float zValsMag[] = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	int averageCountMag = 0;
	

	public static boolean isPolarisationView() {
		return polarisationView;
	}

	public static void setPolarisationView(boolean polarisationView) {
		CameraPreviewActivity.polarisationView = polarisationView;

	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		polarisationView = false;
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "AumentedView");
		// With reference counting off, one release undoes any number of earlier acquires, which
		// the lifecycle methods below depend on.
		wl.setReferenceCounted(false);
		wl.acquire();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPreview = new CameraAugmentedView(this);
		final DrawAugmentedView mDraw = new DrawAugmentedView(this);
		// Each missing extra defaults to 0.
		mDraw.setValues(getIntent().getLongExtra("azimuth", 0),
				getIntent().getLongExtra("elevation", 0),
				getIntent().getLongExtra("polarisation", 0));
		setContentView(mPreview);
		addContentView(mDraw, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		addContentView(getLayoutInflater().inflate(R.layout.polarisationbutton, null),
				new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		buttonCanvas = findViewById(R.id.buttonPola);
		// onClick swaps this label with the "langueposition" extra each time the mode changes.
		buttonCanvas.setText(getIntent().getExtras().getString("languepola"));
		buttonCanvas.setOnClickListener(this);

		this.myAccelerometerEventListener = new SensorEventListener() {
			
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && mDraw != null) {
				    // The moving average runs first, and the low-pass filter is applied to the
				    // averaged values.
				    float[] values = averageAccelValues(event.values);
				    accelerometerValues = smoothSensorValues(
				    			values, accelerometerValues);
					mDraw.invalidate();

				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}

		};

		this.myMagneticEventListener = new SensorEventListener() {
			
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD
						&& mDraw != null) {
					float[] values = averageMagnFldValues(event.values);
					magneticValues = smoothSensorValues(
							values, magneticValues);
					mDraw.invalidate();
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}

		};

		SensorManager sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(myAccelerometerEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(myMagneticEventListener, sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_NORMAL);

		oldtimer = System.currentTimeMillis();

	}

	public void onStart() {
		super.onStart();
		// Not reference-counted: held from onCreate, onStart or onResume until onStop or onDestroy.
		wl.acquire();
	}

	public void onStop() {
		// onStart acquires the lock again if the activity comes back from being stopped.
		wl.release();
		super.onStop();
	}

	public void onDestroy() {
		wl.release();
		SensorManager sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		// The listeners stay registered while the activity is stopped; this is the only place they
		// are removed.
		sensorManager.unregisterListener(myAccelerometerEventListener);
		sensorManager.unregisterListener(myMagneticEventListener);
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
		wl.acquire();

	}

	// Apply low-pass filter on sensor values
	private float[] smoothSensorValues(float[] target, float[] source) {
		// On the first call, the averaged array itself becomes the stored state. On later calls,
		// the stored array moves ALPHA of the way toward each new value and is returned unchanged
		// in identity.
		if (source != null) {
			for (int i = 0; i < target.length; i++) {
				source[i] = source[i] + ALPHA * (target[i] - source[i]);
			}
		} else {
			source = target;
		}
		return source;
	}
	
	// Moving average over the last NB_VALUES_SENSOR_TO_AVERAGE readings
	private float[] averageAccelValues(float[] values){
		float[] avgValues = new float[3];
    	float xNew = values[0];
    	float yNew = values[1];
    	float zNew = values[2];
    	float xAvg = 0;
    	float yAvg = 0;
    	float zAvg = 0;
    	
    	// Wraps the ring index, so the slots are written in the order 1..9, 0, 1..9, 0 and so on.
    	if (averageCountAcc == NB_VALUES_SENSOR_TO_AVERAGE - 1)
    	    averageCountAcc = 0;
    	else
    		averageCountAcc += 1;
    	xValsAcc[averageCountAcc] = xNew;
    	yValsAcc[averageCountAcc] = yNew;
    	zValsAcc[averageCountAcc] = zNew;
    	
    	for (int i = 0; i < xValsAcc.length; i++) {
            xAvg += xValsAcc[i];
            yAvg += yValsAcc[i];
            zAvg += zValsAcc[i];
        }
    	
    	// Always divides by the full buffer length (10), whether or not every slot has been filled
    	// yet.
    	xAvg /= xValsAcc.length;
        yAvg /= yValsAcc.length;
        zAvg /= zValsAcc.length;
        
        avgValues[0] = xAvg;
        avgValues[1] = yAvg;
        avgValues[2] = zAvg;
        return avgValues;
	}
	
	/**
	 * Works the same way as averageAccelValues but keeps its own buffers and index, so the two
	 * sensors never mix samples.
	 */
	private float[] averageMagnFldValues(float[] values){
		float[] avgValues = new float[3];
    	float xNew = values[0];
    	float yNew = values[1];
    	float zNew = values[2];
    	float xAvg = 0;
    	float yAvg = 0;
    	float zAvg = 0;
    	
    	if (averageCountMag == NB_VALUES_SENSOR_TO_AVERAGE - 1)
    	    averageCountMag = 0;
    	else
    		averageCountMag += 1;
    	xValsMag[averageCountMag] = xNew;
    	yValsMag[averageCountMag] = yNew;
    	zValsMag[averageCountMag] = zNew;
    	
    	for (int i = 0; i < xValsMag.length; i++) {
            xAvg += xValsMag[i];
            yAvg += yValsMag[i];
            zAvg += zValsMag[i];
        }
    	
    	xAvg /= xValsMag.length;
        yAvg /= yValsMag.length;
        zAvg /= zValsMag.length;
        
        avgValues[0] = xAvg;
        avgValues[1] = yAvg;
        avgValues[2] = zAvg;
        return avgValues;
	}
	
	public void onClick(View v) {

		
		buttonCanvas = findViewById(R.id.buttonPola);
		// Leaving polarisation mode restarts the camera preview; entering it stops the preview.
		if (polarisationView) {
			mPreview.mCamera.startPreview();
			buttonCanvas.setText(getIntent().getExtras().getString("languepola"));
			polarisationView = false;
		} else {
			mPreview.mCamera.stopPreview();
			buttonCanvas.setText(getIntent().getExtras().getString("langueposition"));
			polarisationView = true;
		}

	}
}
