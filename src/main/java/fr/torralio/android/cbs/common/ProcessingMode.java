/*
 * Lists five processing modes and maps them to byte codes. SIMULATE_ONLY and CORRECT_IMAGE both
 * map to 0, so the code alone cannot tell these two apart.
 */
package fr.torralio.android.cbs.common;

/**
 * Processing mode of CBSView.
 */
public enum ProcessingMode
{
    SIMULATE_ONLY,
    CORRECT_IMAGE,
    CORRECT_IMAGE_WITH_THRESHOLD,
    SHOW_EDGES,
    SHOW_AREAS;

    public final byte getCode()
    {
        switch (this)
        {
            case CORRECT_IMAGE_WITH_THRESHOLD:
                return 3;
            case SHOW_EDGES:
                return 1;
            case SHOW_AREAS:
                return 2;

            case SIMULATE_ONLY:
            case CORRECT_IMAGE:
            default:
                return 0;
        }
    }
}
