package com.norsazo.cooper.infrastructure;

import com.norsazo.cooper.base.Threading;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.concurrent.Executor;

/**
 * The app's event bus: events posted from any thread reach the subscribers on the main thread.
 */
public class MainThreadBus extends Bus {
    private final Executor mainThread;

    public MainThreadBus(Executor mainThread) {
        // ANY, because post below does the thread check itself.
        super(ThreadEnforcer.ANY);
        this.mainThread = mainThread;
    }

    @Override
    public void post(Object event) {
        // On the main thread the event is delivered before post returns; from other threads it is
        // queued.
        if (Threading.isOnMainThread()) {
            super.post(event);
        } else {
            postOnMainThread(event);
        }
    }

    /** Posts the event from the main thread's queue, after what it is doing now. */
    public void postOnMainThread(final Object event) {
        mainThread.execute(new Runnable() {
            @Override
            public void run() {
                // super.post, as this.post would check the thread again.
                MainThreadBus.super.post(event);
            }
        });
    }
}
