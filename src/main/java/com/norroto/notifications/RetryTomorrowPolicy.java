package com.norroto.notifications;

import java.util.Calendar;
import java.util.Locale;

/**
 * Builds the one-shot "try one exercise tomorrow" notice after a student submits a wrong answer.
 * The state stores only the local calendar day that must receive the copy.
 */
public final class RetryTomorrowPolicy {
    private RetryTomorrowPolicy() { }

    public static String day(long now, int offsetDays) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.add(Calendar.DAY_OF_YEAR, offsetDays);
        // Zero-padded digits with Locale.ROOT make string comparison in due match calendar order.
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    /** An already pending day is kept, so repeated mistakes never queue a second message. */
    public static String pendingAfterMistake(String currentDay, long now) {
        // A null or malformed stored value is replaced by tomorrow's date.
        return currentDay != null && currentDay.matches("\\d{4}-\\d{2}-\\d{2}")
                ? currentDay : day(now, 1);
    }

    public static boolean due(String day, long now) {
        // Due on the stored day or any later day, so a day with no reminder still gets the message
        // on the next one.
        return day != null && day.matches("\\d{4}-\\d{2}-\\d{2}")
                && day.compareTo(day(now, 0)) <= 0;
    }

    public static String message() {
        return "فرصة جديدة اليوم! الخطأ خطوة في التعلّم. راجع التصحيح وجرّب سؤالًا من جديد؛ يمكنك الوصول إلى الإجابة الصحيحة، خطوة بخطوة.";
    }
}
