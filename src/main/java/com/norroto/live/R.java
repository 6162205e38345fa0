package com.norroto.live;

public final class R {
    private R() {}
}
