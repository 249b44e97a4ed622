/*
 * Shows the live preview of camera 0 through the android.hardware.Camera API and sizes the view to
 * fit that preview. The constructor opens the camera and, when the context is an Activity, picks a
 * preview size matching the screen's shape, works out the view's size and sets the display
 * orientation. The surface callbacks follow. surfaceCreated reopens the camera if needed and
 * attaches the surface. surfaceChanged starts the preview and copies the camera parameters,
 * preview size and rotation into the OverlayView with id camera_overlay. surfaceDestroyed stops
 * and releases the camera, leaving it null until the next surfaceCreated.
 */
package com.garvatec.android.ar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garvatec.android.R;

import java.util.List;

import name.raltelio.common.BaseApp;

public class CameraPreview extends SurfaceView 
    implements SurfaceHolder.Callback {

    private static final BaseApp.LogState logFlags = BaseApp.logState;

    /**
     * Null when opening failed, when attaching the surface failed, or after surfaceDestroyed.
     */
    private Camera camera;
    /**
     * Width and height stay 0 until initCamera computes them; 0 makes onMeasure fall back to
     * normal measuring.
     */
    int previewWidth = 0;
    int previewHeight = 0;
    /**
     * Rotation in degrees, chosen from the display rotation and passed on to the overlay in
     * surfaceChanged.
     */
    private int displayRotation = 0;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CameraPreview(Context context, 
            AttributeSet attrs, 
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(logFlags.enabled) Log.d("CameraPreview","ctor");
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.

        SurfaceHolder holder = getHolder();

        holder.addCallback(this);
        initCamera();
    }

    void initCamera() {
        Context context = getContext();
        try {
            // Camera.open throws a RuntimeException when the camera can't be opened. The toast is
            // shown only if the CAMERA permission is held, so a missing permission fails quietly,
            // and camera stays null.
            camera = Camera.open(0);
        } catch (RuntimeException e) {
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), R.string.cant_connect_to_camera, Toast.LENGTH_LONG).show();
                Log.e("CameraPreview", "Unable to connect to camera", e);
            }
            return;
        }
        if(logFlags.enabled) Log.d("CameraPreview","initCamera");
        // With a context that is not an Activity, the camera keeps its default parameters and the
        // preview size stays 0.
        if(context instanceof Activity) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getRealSize(displaySize);
            Camera.Parameters cameraParams = camera.getParameters();

            List<Camera.Size> sizeList = cameraParams.getSupportedPreviewSizes();
            final int targetAngle;
            Camera.Size bestMatch;
            // In ROTATION_0 and ROTATION_180 the display's y is passed as the width, so the target
            // is always long side over short side. Any unknown rotation falls through to the
            // ROTATION_90 case.
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    bestMatch = chooseBestPreviewSize(sizeList, displaySize.y, displaySize.x);
                    displayRotation = 90;
                    targetAngle = 0;
                    break;
                case Surface.ROTATION_180:
                    bestMatch = chooseBestPreviewSize(sizeList, displaySize.y, displaySize.x);
                    displayRotation = 270;
                    targetAngle = 180;
                    break;
                default:
                case Surface.ROTATION_90:
                    bestMatch = chooseBestPreviewSize(sizeList, displaySize.x, displaySize.y);
                    displayRotation = 0;
                    targetAngle = 90;
                    break;
                case Surface.ROTATION_270:
                    bestMatch = chooseBestPreviewSize(sizeList, displaySize.x, displaySize.y);
                    displayRotation = 180;
                    targetAngle = 270;
                    break;
            }
            cameraParams.setPreviewSize(bestMatch.width, bestMatch.height);
            // Computed only once, so a camera reopened later keeps the first size. Portrait
            // example: display 1080x2340 and preview 1920x1080 give preferredRatio 0.4615 and
            // actualRatio 1.778. The signs of 1 minus each ratio differ, so the
            // opposite-orientation branch runs, giving height 2340 and width 2340/1.778 = 1316.
            // The view is wider than the screen and covers it.
            if((previewWidth == 0) || (previewHeight == 0)) {
                float preferredRatio = (float) displaySize.x / displaySize.y;
                float actualRatio = (float)bestMatch.width / bestMatch.height;
                if(Math.signum(1 - preferredRatio) == Math.signum(1 - actualRatio)) {
                    // Camera and screen have the same orientation
                    if(preferredRatio < actualRatio) {
                        previewHeight = displaySize.y;
                        previewWidth = (int) (previewHeight * actualRatio);
                    } else {
                        previewWidth = displaySize.x;
                        previewHeight = (int) (previewWidth / actualRatio);
                    }
                } else {
                    // Camera and screen have opposite orientations
                    if(preferredRatio < actualRatio) {
                        previewHeight = displaySize.y;
                        previewWidth = (int) (previewHeight / actualRatio);
                    } else {
                        previewWidth = displaySize.x;
                        previewHeight = (int) (previewWidth * actualRatio);
                    }
                }
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            // Adding 360 keeps the result non-negative. For example, sensor orientation 90 gives
            // 90 in ROTATION_0 and (90-270+360)%360 = 180 in ROTATION_270.
            camera.setDisplayOrientation(( info.orientation - targetAngle + 360)%360);
            camera.setParameters(cameraParams);
        }
    }

    /**
     * The first pass looks only at sizes whose ratio is within 0.05 of the target and keeps the
     * one whose height is closest to targetHeight; strict < keeps the earliest of equal
     * candidates. If none qualifies, the second pass ignores the ratio. For example, with a target
     * of 2340x1080 (ratio 2.1667), 1920x1080 (1.778) fails the first pass but wins the second with
     * a height difference of 0. Null is returned only for a null or empty list.
     */
    private Camera.Size chooseBestPreviewSize(List<Camera.Size> sizes, int targetWidth, int targetHeight) {
        double targetRatio = (double)targetWidth / targetHeight;
        Camera.Size optimal = null;

        if(sizes == null) return null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > 0.05) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimal = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimal == null) {
            // Cannot find the one match the aspect ratio, ignore the requirement
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimal = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimal;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once the preview size is known, the parent's measure specs are ignored.
        if(previewWidth > 0 && previewHeight > 0) {
            if(logFlags.enabled) Log.v("CameraPreview","onMeasure: " + previewWidth + " x " + previewHeight);
            setMeasuredDimension(previewWidth, previewHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int w, int h) {
        // The overlay is looked up in the hosting Activity. Without it the preview is not started
        // here.
        OverlayView overlayView = null;
        if(getContext() instanceof Activity)
            overlayView = ((Activity) getContext()).findViewById(R.id.camera_overlay);
        if(logFlags.enabled) Log.d("CameraPreview","surfaceChanged, camera = " + camera + ", overlayView = " + overlayView);
        if(camera != null && overlayView != null) {
            try {
                // Runs on every surface change. A RuntimeException is logged and leaves the
                // overlay fields as they were.
                camera.startPreview();
                overlayView.cameraParameters = camera.getParameters();
                overlayView.previewWidth = previewWidth;
                overlayView.previewHeight = previewHeight;
                overlayView.displayRotation = displayRotation;
            } catch(RuntimeException e) {
                Log.w("CameraPreview", "Unable to connect to camera", e);
            }
        }
    }

    @Override
    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    public void surfaceCreated(SurfaceHolder holder) {
        if(logFlags.enabled) Log.d("CameraPreview","surfaceCreated, camera = " + camera);
        // Reopens a camera that surfaceDestroyed released, for example when the view is shown
        // again.
        if(camera == null)
            initCamera();
        // Without the camera feature, no surface is attached, even if initCamera opened a camera.
        if(!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) return;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (Throwable t) {
                Log.e("CameraPreview", "setPreviewDisplay failed", t);
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(logFlags.enabled) Log.d("CameraPreview","surfaceDestroyed");
        if(camera != null) {
            // Stop the camera before releasing.
            camera.stopPreview();
            camera.release();
            camera = null;
        } 
    }
}
