/*
 * Starts processing once the overlay surface exists. It builds a CBVision sized to the camera
 * preview, passes it the preview format, replaces any running ProcessingThread with a new one
 * drawing into this surface, and posts message 2 to the view's handler after 100 ms. Any failure
 * stops the camera and is reported to the listener. Destroying the surface releases everything the
 * view holds.
 */
package fr.torralio.android.cbs.common;

import android.util.Log;
import android.view.SurfaceHolder;

final class SecondSurfaceCallback implements SurfaceHolder.Callback
{
    private PreviewSurfaceCallback owner;

    SecondSurfaceCallback(PreviewSurfaceCallback owner)
    {
        this.owner = owner;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d("NGHS", "2nd surface created  " + holder);

        try
        {
            // Relies on the camera configuration having already chosen a resolution, which the
            // preview surface callback does before adding this surface.
            final CBVision vision = owner.view.visionFactory.createVision(owner.view.cameraConfig.getPreviewSize().x, owner.view.cameraConfig.getPreviewSize().y);
            final byte format = owner.view.cameraConfig.getPreviewFormat();
            // The preview format byte is stored in the view's rotation field and also given to the
            // vision.
            owner.view.rotation = format;
            vision.setFormatCode(format);
            // Terminating the previous thread first keeps a single thread consuming frames and
            // drawing to this surface.
            if (owner.view.session != null)
                owner.view.session.terminate();
            owner.view.session = new ProcessingThread(owner.view.handler, holder, vision);
            owner.view.session.start();

            // notify start (message 2), 100 ms after the thread starts
            owner.view.handler.sendMessageDelayed(owner.view.handler.obtainMessage(2), 100);
        }
        catch (Exception ex)
        {
            owner.view.stopCamera();

            if (owner.view.processListener != null)
                owner.view.processListener.onFailure(ex);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d("NGHS", "2nd surface destroyed  " + holder);

        owner.view.releaseAll();
    }
}
