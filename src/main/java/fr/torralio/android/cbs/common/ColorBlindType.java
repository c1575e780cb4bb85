/*
 * Maps each color-blindness type to an integer code from 1 to 3 and back. fromCode sends any other
 * value, such as 0 or 7, to TRITANOPIA, so only codes 1 to 3 survive a round trip through getCode
 * unchanged.
 */
package fr.torralio.android.cbs.common;

/**
 * Color-blindness impairment type.
 */
public enum ColorBlindType
{
    PROTANOPIA, DEUTERANOPIA, TRITANOPIA;

    @SuppressWarnings("SuspiciousNameCombination")
    public static ColorBlindType fromCode(int value)
    {
        switch (value)
        {
            case 1:
                return PROTANOPIA;
            case 2:
                return DEUTERANOPIA;
            default:
                return TRITANOPIA;
        }
    }

    public final int getCode()
    {
        switch (this)
        {
            case PROTANOPIA:
                return 1;
            case DEUTERANOPIA:
                return 2;
            case TRITANOPIA:
            default:
                return 3;
        }
    }
}
