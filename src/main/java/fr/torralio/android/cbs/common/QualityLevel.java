/*
 * Four quality levels carrying values from 1 (HIGH) to 4 (LOWEST), so a larger value means lower
 * quality. fromValue maps 1 to 4 back to their levels and falls back to LOWEST for any other
 * value, such as 0 or 9.
 */
package fr.torralio.android.cbs.common;

/**
 * Quality levels.
 */
public enum QualityLevel
{
    HIGH(1), MEDIUM(2), LOW(3), LOWEST(4);

    private final int value;

    QualityLevel(int value)
    {
        this.value = value;
    }

    public final int getValue()
    {
        return value;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public static QualityLevel fromValue(int value)
    {
        switch (value)
        {
            case 1:
                return HIGH;
            case 2:
                return MEDIUM;
            case 3:
                return LOW;
            case 4:
                return LOWEST;
            default:
                return LOWEST;
        }
    }
}
