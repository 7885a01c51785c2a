package core;

/**
 * Results of single-side scans run in the background, for the host to collect later.
 */
public final class BackgroundResult {
    private static String front;
    private static String back;

    private BackgroundResult() {
    }

    public static synchronized void setFront(String result) {
        front = result;
    }

    public static synchronized void setBack(String result) {
        back = result;
    }

    public static synchronized String getFront() {
        return front;
    }

    public static synchronized String getBack() {
        return back;
    }
}
