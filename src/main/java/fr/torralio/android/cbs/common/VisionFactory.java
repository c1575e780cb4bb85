package fr.torralio.android.cbs.common;

/**
 * Interface defining factories for CBVision instances.
 */
public interface VisionFactory
{
    /**
     * Called with the camera preview width and height in pixels, once for each processing session.
     */
    CBVision createVision(int width, int height);
}
