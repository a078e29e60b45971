/*
 * Runs the camera activity under Robolectric with fake sensors and a fake surface. It checks the
 * overlay by drawing it onto a shadowed canvas and reading back the recorded text, lines and
 * circles. Each test starts from open, which builds the activity with a fixed target and labels
 * and calls the preview's surface callbacks by hand. The tests then feed sensor events, click the
 * polarisation button or walk the lifecycle.
 */
package com.dorletia.eutelsatsatellitefinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewActivityTest {

	ActivityController<CameraPreviewActivity> controller;
	CameraPreviewActivity activity;
	DrawAugmentedView draw;
	Button button;
	FakeSurfaceHolder holder;
	SensorManager sensors;

	@Before
	public void open() {
		// The readings are static on the activity, so they must be cleared here or one test's
		// events would carry into the next.
		CameraPreviewActivity.accelerometerValues = null;
		CameraPreviewActivity.magneticValues = null;
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService("sensor");
		// Both sensors are added before the activity is built, so they are present when it starts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraPreviewActivity.class)
				.putExtra("azimuth", 10L).putExtra("elevation", 5L).putExtra("polarisation", 30L)
				.putExtra("languepola", "Pola").putExtra("langueposition", "Position");
		controller = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup();
		activity = controller.get();
		// The overlay is expected to be the second child of the content root; if views are added
		// in a different order, this cast breaks.
		draw = (DrawAugmentedView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		button = activity.findViewById(R.id.buttonPola);
		holder = shadowOf(activity.mPreview).getFakeSurfaceHolder();
		// Calling the callbacks opens the camera and starts its preview, as a real surface would
		// through CameraAugmentedView. The 1x1 size passed here is ignored there.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 1, 1);
		}
	}

	ShadowLegacyCanvas drawOverlay() {
		// The bitmap's size does not matter, because the shadow records draw calls and positions
		// come from the view's own width and height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		draw.onDraw(canvas);
		return Shadow.extract(canvas);
	}

	/**
	 * Builds an event for a new sensor of the given type and delivers it to every listener
	 * registered with the shadow manager.
	 */
	void send(int type, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
						.setValues(values).build());
	}

	@Test
	public void opensOverTheCameraWithTheTarget() {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals("Pola", button.getText().toString());
		assertTrue(shadowOf(activity.mPreview.mCamera).isPreviewing());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		ShadowLegacyCanvas canvas = drawOverlay();
		assertEquals("Azimuth: 10", canvas.getDrawnTextEvent(0).text);
		assertEquals("Elevation: 5", canvas.getDrawnTextEvent(1).text);
		assertFalse(canvas.hasDrawnCircle());
	}

	@Test
	public void followsThePhoneToTheSatellite() {
		for (int i = 0; i < 2; i++) {
			// Gravity along +Y and a field with no X part put east along +X and north along -Z.
			// The camera therefore faces north, level, and the overlay reads azimuth 0 and
			// elevation 0.
			send(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
			send(Sensor.TYPE_MAGNETIC_FIELD, 0, -40, -20);
		}
		assertTrue(shadowOf(draw).wasInvalidated());
		shadowOf(draw).clearWasInvalidated();
		float[] accelerometer = CameraPreviewActivity.accelerometerValues.clone();
		// A gyroscope event must neither redraw the overlay nor overwrite the accelerometer array;
		// the clone holds the earlier values for the comparison.
		send(Sensor.TYPE_GYROSCOPE, 1, 2, 3);
		assertFalse(shadowOf(draw).wasInvalidated());
		assertArrayEquals(accelerometer, CameraPreviewActivity.accelerometerValues, 0);

		ShadowLegacyCanvas canvas = drawOverlay();
		assertEquals("Azimuth: 10 (0)", canvas.getDrawnTextEvent(0).text);
		assertEquals("Elevation: 5 (0)", canvas.getDrawnTextEvent(1).text);
		// At 60 degrees per width, a target at 10 and 5 against an actual 0 and 0 puts the circle
		// 10 degrees right of the centre and 5 degrees up.
		float x = draw.getWidth() / 2f, y = draw.getHeight() / 2f, degree = draw.getWidth() / 60f;
		assertEquals(x + 10 * degree, canvas.getDrawnCircle(0).centerX, 0.5);
		assertEquals(y - 5 * degree, canvas.getDrawnCircle(0).centerY, 0.5);
		// A target at 350 lies 10 degrees left of north, not 350 to the right.
		draw.setValues(350, 5, 30);
		assertEquals(x - 10 * degree, drawOverlay().getDrawnCircle(0).centerX, 0.5);
	}

	@Test
	public void switchesToPolarisationAndBack() {
		// Taken before clicking so the same camera object can be checked as its preview stops and
		// restarts.
		Camera camera = activity.mPreview.mCamera;
		button.performClick();
		assertFalse(shadowOf(camera).isPreviewing());
		assertEquals("Position", button.getText().toString());
		ShadowLegacyCanvas canvas = drawOverlay();
		assertEquals("Polarisation: 30", canvas.getDrawnTextEvent(0).text);
		float x = draw.getWidth() / 2f, y = draw.getHeight() / 2f;
		// Turned 30 degrees clockwise from the vertical: its upper end lies right of the centre.
		assertEquals(Math.tan(Math.toRadians(30)),
				(canvas.getDrawnLine(0).stopX - x) / (y - canvas.getDrawnLine(0).stopY), 0.001);

		button.performClick();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals("Pola", button.getText().toString());
		assertEquals("Azimuth: 10", drawOverlay().getDrawnTextEvent(0).text);
	}

	@Test
	public void leavingLetsTheScreenDarkenAndReleasesTheCamera() {
		// Kept in a local because surfaceDestroyed sets mPreview.mCamera to null.
		Camera camera = activity.mPreview.mCamera;
		controller.pause().stop();
		// Stopping drops the wake lock and resuming takes it again, so the screen may darken only
		// while the activity is away.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.start().resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Destroying the surface by hand is what releases the camera. The checks after destroy
		// confirm that the wake lock is dropped and every sensor listener is removed.
		activity.mPreview.surfaceDestroyed(holder);
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
