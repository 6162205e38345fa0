package com.norroto.notifications;

public final class R {
    private R() { }
}
