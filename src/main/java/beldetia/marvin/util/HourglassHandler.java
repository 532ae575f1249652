package beldetia.marvin.util;

/**
 * A component that shows a busy (hourglass) cursor while work is going on.
 */
public interface HourglassHandler {

    /** Shows the busy cursor. */
    void beginHourglass();

    /** Restores the normal cursor. */
    void endHourglass();
}
