package com.zaltedex.dishari.activity;

public abstract class NoOpHelper {

    /**
     * Has no effect; calling it changes no state and returns immediately.
     */
    public static void doNothing() {
        // Intentionally left blank.
    }
}
