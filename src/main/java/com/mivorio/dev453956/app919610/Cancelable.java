package com.mivorio.dev453956.app919610;

// Interface for cancelable work.
public interface Cancelable {
    // Cancel the work.
    boolean cancel(boolean mayInterruptIfRunning);
}
