/*
 * Camera preview surface for the scan screen. It neither opens nor releases the camera. It binds
 * the given camera to its holder when the surface appears, and restarts the preview with the frame
 * and focus callbacks when the surface changes.
 */
package com.melrafen.mine.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 扫码界面的相机预览：预览帧交给 previewCallback，对焦结果交给 autoFocusCallback
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;
	private Camera.PreviewCallback mPreviewCallback;
	private Camera.AutoFocusCallback mAutoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
			Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		mPreviewCallback = previewCb;
		mAutoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// With a null camera every surface event does nothing.
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null || holder.getSurface() == null) {
			return;
		}
		// Restart the preview on the new surface size; the screen is held in portrait.
		mCamera.stopPreview();
		try {
			// 90 degrees turns the sensor's landscape frames upright on the portrait screen.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			// Focus is requested once per surface change, and the outcome goes to the caller's
			// AutoFocusCallback.
			mCamera.autoFocus(mAutoFocusCallback);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// CaptureActivity stops and releases the camera in onPause.
	}
}
