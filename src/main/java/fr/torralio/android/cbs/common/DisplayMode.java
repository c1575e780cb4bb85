/*
 * Names three display modes, maps each to a byte code from 1 to 3 and back, and cycles through
 * them in declaration order. fromCode treats any byte other than 1 or 2, including 0 or negative
 * values, as REPLICATE.
 */
package fr.torralio.android.cbs.common;

/**
 * Display mode of CBSView.
 */
public enum DisplayMode
{
    FULLSCREEN, SPLIT, REPLICATE;

    public static DisplayMode fromCode(byte b)
    {
        switch (b)
        {
            case 1:
                return FULLSCREEN;
            case 2:
                return SPLIT;
            case 3:
            default:
                return REPLICATE;
        }
    }

    /**
     * FULLSCREEN goes to SPLIT, SPLIT to REPLICATE and REPLICATE back to FULLSCREEN, so three
     * calls return to the starting mode.
     */
    public final DisplayMode next()
    {
        switch (this)
        {
            case FULLSCREEN:
                return SPLIT;
            case SPLIT:
                return REPLICATE;
            case REPLICATE:
            default:
                return FULLSCREEN;
        }
    }

    public final byte getCode()
    {
        switch (this)
        {
            case FULLSCREEN:
                return 1;
            case SPLIT:
                return 2;
            case REPLICATE:
            default:
                return 3;
        }
    }
}
