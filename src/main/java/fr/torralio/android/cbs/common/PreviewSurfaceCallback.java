/*
 * Drives the camera from the lifecycle of the main preview surface. On creation it opens the
 * camera, applies the resolution and preview parameters, routes preview frames to the view, and
 * adds a second full-size SurfaceView for the processed output. On a change it binds the preview
 * to the surface and starts it. On destruction the view releases everything it holds, and any
 * failure stops the camera and is reported to the view's listener when one is set.
 */
package fr.torralio.android.cbs.common;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

final class PreviewSurfaceCallback implements SurfaceHolder.Callback
{
    final CBSView view;
    private final Context context;

    PreviewSurfaceCallback(CBSView owner, Context context)
    {
        this.view = owner;
        this.context = context;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // A camera that failed to open or was already released leaves a null here, so the surface
        // change is ignored.
        if (view.camera != null)
        {
            try
            {
                // The display must be attached before startPreview, and autofocus is triggered
                // only once the preview is running.
                view.camera.setPreviewDisplay(holder);
                view.camera.startPreview();
                view.triggerAutoFocus();
            }
            catch (Exception ex)
            {
                view.stopCamera();

                if (view.processListener != null)
                    view.processListener.onFailure(ex);
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d("NGHS", "first surface created " + holder);

        try
        {
            // camera
            view.camera = Camera.open();
            view.cameraConfig.chooseResolution(view.camera);
            view.cameraConfig.setPreviewParameters(view.camera);
            view.camera.setPreviewCallback(view);

            // second surface needed
            if (view.secondSurface == null)
            {
                view.secondSurface = new SurfaceView(context);
                view.secondSurface.getHolder().addCallback(new SecondSurfaceCallback(this));
                view.addView(view.secondSurface, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
        catch (Exception ex)
        {
            view.stopCamera();

            if (view.processListener != null)
                view.processListener.onFailure(ex);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d("NGHS", "first surface destroyed  " + holder);

        view.releaseAll();
    }
}
