package fr.torralio.android.cbs.common;

/**
 * Default, static and simple factory for CBVision.
 */
final class DefaultVisionFactory implements VisionFactory
{
    private CBSView view;

    DefaultVisionFactory(CBSView owner)
    {
        view = owner;
    }

    /**
     * Each call returns a new CBVision, so no instance is shared between sessions.
     */
    public final CBVision createVision(int width, int height)
    {
        return new CBVision(width, height);
    }
}
