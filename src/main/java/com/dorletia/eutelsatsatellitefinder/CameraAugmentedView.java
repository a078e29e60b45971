/*
 * Ties the back camera to the surface's lifetime: it is opened and bound when the surface appears,
 * previewed once the surface has a size, and released when the surface goes.
 */
package com.dorletia.eutelsatsatellitefinder;

import java.io.IOException;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// The back camera's preview, shown for as long as its surface lives.
public class CameraAugmentedView extends SurfaceView implements SurfaceHolder.Callback {

	Camera mCamera;

	public CameraAugmentedView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Relies on surfaceCreated having run first, because mCamera is null before that and again
		// after surfaceDestroyed.
		mCamera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}
}
