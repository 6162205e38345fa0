/*
 * Plain JUnit tests, without Robolectric, for the pure reminder rules: the next trigger, the
 * three-hour window, the retry-tomorrow day and the legacy channel and sound choices. Every
 * instant comes from at() on a March 2026 day in the default zone, so the expected values hold in
 * any zone.
 */
package com.norroto.notifications;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReminderRulesTest {
    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so times compare exactly with next's
        // results.
        c.clear();
        c.set(2026, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void nextIsTheComingTimeOfDay() {
        assertEquals(at(10, 18, 0), ReminderTiming.next(at(10, 17, 59), 18, 0));
        assertEquals(at(11, 18, 0), ReminderTiming.next(at(10, 18, 0), 18, 0));
        // 30:75 clamps to 23:59. From exactly 23:59 the result is the next day, as in the 18:00
        // case above.
        assertEquals(at(11, 23, 59), ReminderTiming.next(at(10, 23, 59), 30, 75));
    }

    @Test
    public void windowIsThreeHoursFromTheTime() {
        // The window runs from the time itself up to three hours later, exclusive: 20:59 is
        // inside, while 21:00 and 17:59 are outside.
        assertTrue(ReminderTiming.withinWindow(at(10, 18, 0), 18, 0));
        assertTrue(ReminderTiming.withinWindow(at(10, 20, 59), 18, 0));
        assertFalse(ReminderTiming.withinWindow(at(10, 21, 0), 18, 0));
        assertFalse(ReminderTiming.withinWindow(at(10, 17, 59), 18, 0));
    }

    @Test
    public void retryTomorrowKeepsAPendingDayAndIsDueFromItsDayOn() {
        // An empty or unreadable pending day gives the day after now. A pending day that is
        // already stored is kept, even when now is past it.
        assertEquals("2026-03-11", RetryTomorrowPolicy.pendingAfterMistake("", at(10, 9, 0)));
        assertEquals("2026-03-11", RetryTomorrowPolicy.pendingAfterMistake("bad", at(10, 9, 0)));
        assertEquals("2026-03-11", RetryTomorrowPolicy.pendingAfterMistake("2026-03-11", at(12, 9, 0)));
        assertFalse(RetryTomorrowPolicy.due("2026-03-11", at(10, 23, 59)));
        assertTrue(RetryTomorrowPolicy.due("2026-03-11", at(11, 0, 0)));
        assertTrue(RetryTomorrowPolicy.due("2026-03-11", at(13, 0, 0)));
        assertFalse(RetryTomorrowPolicy.due("", at(13, 0, 0)));
    }

    @Test
    public void legacyChannelAndItsSoundAreKeptOnlyWhereTheRulesSay() {
        // keepLegacyChannel is true only for 29 with true. preserveSound is false only for false,
        // false, true.
        assertTrue(ReminderSoundPolicy.keepLegacyChannel(29, true));
        assertFalse(ReminderSoundPolicy.keepLegacyChannel(30, true));
        assertFalse(ReminderSoundPolicy.keepLegacyChannel(26, false));
        assertFalse(ReminderSoundPolicy.keepLegacyChannel(25, true));
        assertFalse(ReminderSoundPolicy.preserveSound(false, false, true));
        assertTrue(ReminderSoundPolicy.preserveSound(true, false, false));
        assertTrue(ReminderSoundPolicy.preserveSound(false, true, true));
        assertTrue(ReminderSoundPolicy.preserveSound(false, false, false));
    }
}
