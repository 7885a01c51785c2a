package flags;

/**
 * Feature flags to control functionality
 */
public abstract class FeatureFlags {
    /**
     * Static, so shared across the whole process; each defaults to false until assigned.
     */
    public static boolean flagOne;
    public static boolean flagTwo;
    public static boolean flagThree;
}
