package com.norroto.notifications;

import android.os.Build;

/** Pure decisions that carry the legacy notification channel's state over to the new one. */
final class ReminderSoundPolicy {
    /**
     * The legacy channel is reused only on API 26–29 and only when it already exists.
     */
    static boolean keepLegacyChannel(int sdkInt, boolean legacyChannelExists) {
        return sdkInt >= Build.VERSION_CODES.O && sdkInt < Build.VERSION_CODES.R && legacyChannelExists;
    }

    /** Keep the old sound unless it is the untouched system default. */
    static boolean preserveSound(boolean noSound,
            boolean userSetSound, boolean usesSystemDefault) {
        return noSound || userSetSound || !usesSystemDefault;
    }
}
