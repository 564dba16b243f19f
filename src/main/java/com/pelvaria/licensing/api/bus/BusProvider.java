package com.pelvaria.licensing.api.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

// Holds the one event bus that the licensing requests, their answers and the screens share.
// Posts come from the UI thread and from the application's message loop, so any thread may post.
public final class BusProvider {
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
