package fr.torralio.android.cbs.common;

/**
 * Returned data from CBSimulationUtils#nameColor(int, CBSimulationUtils$ColorNameResult)
 */
public class CBSimulationUtils$ColorNameResult {
    /**
     * Destination object handed to the native calls, which fill these fields.
     */
    public int closerKnownColor;
    public int originalColor;
    public String colorName;
}
