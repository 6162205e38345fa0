package com.norroto.notifications;

import java.util.Calendar;

/** Pure scheduling rules used by the reminder alarm. */
public final class ReminderTiming {
    private ReminderTiming() { }

    /** Return the next future minute from now whose clock equals hour:minute. */
    public static long next(long now, int hour, int minute) {
        Calendar candidate = Calendar.getInstance();
        candidate.setTimeInMillis(now);
        // Tries today, tomorrow and the day after. For 18:00 with now at 18:30, today has passed
        // and tomorrow's 18:00 is returned.
        for (int offset = 0; offset < 3; offset++) {
            Calendar day = (Calendar) candidate.clone();
            day.add(Calendar.DAY_OF_YEAR, offset);
            day.set(Calendar.HOUR_OF_DAY, Math.max(0, Math.min(23, hour)));
            day.set(Calendar.MINUTE, Math.max(0, Math.min(59, minute)));
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            long timestamp = day.getTimeInMillis();
            if (timestamp > now) return timestamp;
        }
        // Used only if none of the three candidates lies after now.
        return now + 24L * 60L * 60L * 1000L;
    }

    /** A late receiver can notify only within a fixed three-hour grace window. */
    public static boolean withinWindow(long now, int hour, int minute) {
        Calendar target = Calendar.getInstance(); target.setTimeInMillis(now);
        target.set(Calendar.HOUR_OF_DAY, hour); target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0); target.set(Calendar.MILLISECOND, 0);
        // A time still ahead today belongs to yesterday's reminder, so 23:00 delivered at 00:30 is
        // 1h30m late.
        if (target.getTimeInMillis() > now) target.add(Calendar.DAY_OF_YEAR, -1);
        // For 18:00, a now of 20:59 gives 2h59m, which is inside the window. 21:00 is outside, and
        // 17:59 is 23h59m after yesterday's, so also outside.
        long late = now - target.getTimeInMillis();
        return late >= 0 && late < 3L * 60L * 60L * 1000L;
    }
}
