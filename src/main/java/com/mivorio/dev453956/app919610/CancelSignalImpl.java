/*
 * Holds one volatile flag that starts off and is flipped by each toggle.
 */
package com.mivorio.dev453956.app919610;

/**
 * Cancel signal: toggled on the main thread, read by the worker thread it cancels.
 */
public class CancelSignalImpl implements Toggleable {
    /**
     * Because the flag is volatile, a flip made on the main thread is seen by the worker's next
     * isActive call.
     */
    private volatile boolean active;

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void toggle() {
        active = !active;
    }
}
