/*
 * Draws the overlay each time the view is invalidated. The target's azimuth, elevation and
 * polarisation come from setValues, and the phone's actual pointing is worked out from the
 * activity's latest accelerometer and magnetic readings. In polarisation mode only the angle and a
 * line tilted by it are drawn. Otherwise the target is a circle placed relative to a centre cross,
 * and only text is drawn until both readings exist.
 */
package com.dorletia.eutelsatsatellitefinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.view.View;

// The overlay: the target, where the camera points and where the satellite lies, or the
// polarisation.
public class DrawAugmentedView extends View {

	// The view's width covers this many degrees, about a camera's field of view.
	static final float DEGREES_PER_WIDTH = 60;
	/**
	 * Target values, which stay 0 until setValues is called.
	 */
	long azimuth;
	long elevation;
	long polarisation;
	Paint paint = new Paint();

	public DrawAugmentedView(Context context) {
		super(context);
		paint.setColor(Color.YELLOW);
		paint.setTextSize(40);
		paint.setStrokeWidth(4);
	}

	public void setValues(long azimuth, long elevation, long polarisation) {
		this.azimuth = azimuth;
		this.elevation = elevation;
		this.polarisation = polarisation;
	}

	protected void onDraw(Canvas canvas) {
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		if (CameraPreviewActivity.isPolarisationView()) {
			canvas.drawText("Polarisation: " + polarisation, 20, 50, paint);
			double angle = Math.toRadians(polarisation);
			// The line passes through the centre with half-length y, so when vertical it reaches
			// the top and bottom edges. At 30 degrees its upper end sits at x + 0.5y, right of the
			// centre.
			float dx = (float) Math.sin(angle) * y;
			float dy = (float) Math.cos(angle) * y;
			canvas.drawLine(x - dx, y + dy, x + dx, y - dy, paint);
			return;
		}
		String azimuthText = "Azimuth: " + azimuth;
		String elevationText = "Elevation: " + elevation;
		float[] R = new float[9];
		// If either reading is missing or getRotationMatrix returns false, the cross and circle
		// are skipped and the text shows no measured values.
		if (CameraPreviewActivity.accelerometerValues != null
				&& CameraPreviewActivity.magneticValues != null
				&& SensorManager.getRotationMatrix(R, null,
						CameraPreviewActivity.accelerometerValues,
						CameraPreviewActivity.magneticValues)) {
			// The back camera looks along the phone's -Z axis.
			long actualAzimuth = (Math.round(Math.toDegrees(Math.atan2(-R[2], -R[5]))) + 360) % 360;
			// R[8] is the up-component of the phone's Z axis, so -Z rises by asin(-R[8]). A phone
			// lying face up gives -90, and one held upright gives 0.
			long actualElevation = Math.round(Math.toDegrees(Math.asin(-R[8])));
			azimuthText += " (" + actualAzimuth + ")";
			elevationText += " (" + actualElevation + ")";
			canvas.drawLine(x - 20, y, x + 20, y, paint);
			canvas.drawLine(x, y - 20, x, y + 20, paint);
			float scale = getWidth() / DEGREES_PER_WIDTH;
			// Wraps the difference into -180..179 so the circle goes the short way round. For a
			// target of 350 and an actual heading of 0: (350 + 540) % 360 - 180 = -10, which is
			// ten degrees left.
			long turn = ((azimuth - actualAzimuth) % 360 + 540) % 360 - 180;
			// Screen y grows downward, so a target above the camera's aim is drawn above the
			// centre. At width/60 pixels per degree, a 720-pixel-wide view gives 12 pixels per
			// degree.
			canvas.drawCircle(x + turn * scale, y - (elevation - actualElevation) * scale, 20, paint);
		}
		canvas.drawText(azimuthText, 20, 50, paint);
		canvas.drawText(elevationText, 20, 100, paint);
	}
}
