package com.norsazo.cooper.base;

import android.os.Looper;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * The app's executors (qualifiers of the injected Executor) and a check for the main thread.
 */
public final class Threading {

    /**
     * Never instantiated; only the qualifiers and the static check are used.
     */
    private Threading() {
    }

    /** Runs each task on the main (UI) thread. */
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface MainThread {
    }

    /** Runs network work in the background. */
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Network {
    }

    /** Runs one task at a time, keeping only the latest waiting one. */
    @Qualifier
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Courbet {
    }

    public static boolean isOnMainThread() {
        // A thread without a looper gets null from myLooper, which never equals the main looper,
        // so the answer is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
