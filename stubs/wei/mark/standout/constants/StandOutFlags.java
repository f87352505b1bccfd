/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout), which no registry here
 * serves: the window flags that FloatingVpnWindow combines in getFlags. Written from its callers.
 */
package wei.mark.standout.constants;

public final class StandOutFlags {
    /** Dragging the window's body moves the window. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1;
    /** hide(id) may take the window off the screen and leave a notification that restores it. */
    public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 1;
    /** A tap raises the window above other floating windows. */
    public static final int FLAG_WINDOW_BRING_TO_FRONT_ON_TAP = 1 << 2;
    /** No focus highlight is drawn around the window. */
    public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 3;

    private StandOutFlags() {}
}
