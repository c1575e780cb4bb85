/*
 * Runs image processing off the UI thread. offerFrame hands raw frames into a single pending slot
 * and signals a semaphore; run waits on that semaphore, converts the frame with CBVision, posts
 * the resulting bitmap to the Handler, and draws it fitted and centered on the SurfaceHolder with
 * an optional touch marker. Because the slot holds one frame, at most one frame waits and further
 * offers are refused rather than queued. terminate ends the loop by clearing running and
 * interrupting the wait.
 */
package fr.torralio.android.cbs.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.concurrent.Semaphore;

/**
 * Background thread for image processing operations.
 */
final class ProcessingThread extends Thread
{
    private Handler handler;
    private SurfaceHolder holder;
    /**
     * Starts at 0 permits, so run blocks until the first frame is offered.
     */
    private Semaphore frameAvailable = new Semaphore(0);
    /**
     * Non-null while a frame waits or is being computed; offerFrame refuses new data until run
     * clears it.
     */
    private volatile byte[] pendingFrame = null;
    private volatile boolean running = true; // will be false when thread is stopping
    private volatile boolean paused = false;
    CBVision vision;
    private final Paint paint;
    /**
     * Ratio of drawn width to vision width, set together with destRect and used to map touch
     * coordinates onto the canvas.
     */
    volatile float scale = 1;
    /**
     * Null until the first successful draw, then reused for every later frame.
     */
    Rect destRect = null;
    private volatile int[] cachedPixels = null; // snapshot

    public ProcessingThread(Handler handler, SurfaceHolder holder, CBVision vision)
    {
        this.handler = handler;
        this.holder = holder;
        this.vision = vision;

        // The vision starts in REPLICATE edge mode, set to protanopia, and in simulation only.
        this.vision.setEdgeMode(DisplayMode.REPLICATE);
        this.vision.setDeficiency(ColorBlindType.PROTANOPIA);
        this.vision.setMode(ProcessingMode.SIMULATE_ONLY);

        paint = new Paint();
        paint.setStrokeWidth(1.5f);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Stops this thread.
     */
    public final void terminate()
    {
        try
        {
            // Clearing running first makes the loop exit, and the interrupt wakes a blocked
            // acquire with an InterruptedException, which the outer catch absorbs.
            running = false;
            interrupt();
        }
        catch (Throwable tex)
        {
            Log.d("NGHS_CBS", "thread::terminate", tex);
        }
    }

    public final void setPaused(boolean value)
    {
        paused = value;
    }

    /**
     * Returns false and keeps the existing frame when one is still pending, so the caller's frames
     * are dropped while processing is busy. The slot is filled before release, so run finds the
     * data as soon as acquire returns.
     */
    public final boolean offerFrame(byte[] data)
    {
        if (pendingFrame != null)
            return false;

        pendingFrame = data;
        frameAvailable.release();

        return true;
    }

    public final boolean getPaused()
    {
        return paused;
    }

    @Override
    public final void run()
    {
        int[] newData;
        Bitmap bitmap;

        try
        {
            while (running)
            {
                // Each release in offerFrame lets exactly one pass through here.
                frameAvailable.acquire();

                // While paused, the frame is discarded so offerFrame can accept the next one, and
                // nothing is drawn, so the last image stays on screen.
                if (paused)
                    pendingFrame = null; // consume

                else
                {
                    // With a snapshot present, the offered frame is dropped and the snapshot
                    // pixels are copied into the vision's buffer and reprocessed.
                    if (cachedPixels != null)
                    {
                        pendingFrame = null;
                        System.arraycopy(cachedPixels, 0, vision.getPixels(), 0, cachedPixels.length);
                        newData = vision.computeWithoutFrame();
                    }
                    else
                    {
                        // The slot is cleared only after compute returns, so offers made during
                        // computation are refused and the array in use is not replaced.
                        newData = vision.compute(pendingFrame);
                        pendingFrame = null;
                    }

                    // newData must hold width times height ARGB pixels for this call.
                    bitmap = Bitmap.createBitmap(newData, vision.getWidth(), vision.getHeight(), Bitmap.Config.ARGB_8888);

                    // terminate may have run during the computation, so a stopped thread posts and
                    // draws nothing more.
                    if (running) // may have been killed
                    {
                        // new frame (message 150)
                        handler.obtainMessage(150, bitmap).sendToTarget();

                        // lockCanvas returns null when the surface is not available; the bitmap is
                        // then only sent to the handler.
                        Canvas canvas = holder.lockCanvas();

                        if (canvas != null)
                            try
                            {
                                // Fits the vision aspect ratio inside the canvas and centers it.
                                // For example, 640x480 (aspect 1.333) on a 1080x1920 canvas: the
                                // width is smaller, so the rectangle becomes 1080x810, deltaBottom
                                // 1110 shifts it down 555, and scale is 1.6875. A negative delta
                                // leaves that side at 0.
                                if (destRect == null)
                                {
                                    destRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

                                    float new_aspect = (float) vision.getWidth() / vision.getHeight();
                                    float old_aspect = (float) destRect.right / destRect.bottom;

                                    if (new_aspect != old_aspect)
                                    {
                                        if (destRect.right < destRect.bottom) // fixed by width
                                            destRect.set(0, 0, destRect.right, (int) (destRect.right / new_aspect));
                                        else
                                            destRect.set(0, 0, (int) (new_aspect * destRect.bottom), destRect.bottom);
                                        // center rectangle
                                        int deltaRight = canvas.getWidth() - destRect.right;
                                        int deltaBottom = canvas.getHeight() - destRect.bottom;
                                        int shiftRight = 0;
                                        int shiftBottom = 0;
                                        if (deltaRight > 0)
                                            shiftRight = deltaRight >> 1;
                                        if (deltaBottom > 0)
                                            shiftBottom = deltaBottom >> 1;
                                        if (shiftRight != 0 || shiftBottom != 0)
                                            destRect.offsetTo(shiftRight, shiftBottom);
                                    }

                                    scale = (float) destRect.width() / vision.getWidth();
                                }

                                // Filling with black covers the bars left around destRect.
                                canvas.drawColor(Color.BLACK);
                                canvas.drawBitmap(bitmap, null, destRect, null);

                                // draw marker where user clicked (if not auto-off)
                                int touchX = vision.getTouchX();
                                // A negative touch X means no marker. Vision coordinates are
                                // mapped through the offset and scale; with the example above,
                                // touch (320,240) lands at (540,960).
                                if (touchX >= 0)
                                {
                                    float x = destRect.left + (touchX * scale);
                                    float y = destRect.top + (vision.getTouchY() * scale);
                                    // Dark and light rings two pixels apart, so the marker stays
                                    // visible on both bright and dark images.
                                    paint.setColor(0xFF444444);
                                    canvas.drawCircle(x, y, CBSView.markerMargin, paint);
                                    paint.setColor(0xFFBBBBBB);
                                    canvas.drawCircle(x, y, CBSView.markerMargin - 2, paint);
                                }
                            }
                            finally
                            {
                                // Posting in finally unlocks the canvas even when drawing throws.
                                if (canvas != null)
                                    holder.unlockCanvasAndPost(canvas);
                            }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception, including the interrupt from terminate, ends the loop and the thread;
            // it is logged, not rethrown.
            Log.w("NGHS_CBS", ex);
        }

        Log.d("NGHS_CBS", "Processing thread halted.");
    }
}
