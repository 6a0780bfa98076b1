package com.mivorio.dev453956.app919610;

// Interface for an object that implements simple toggle state.
public interface Toggleable {
    // Test whether the object is in its active state.
    boolean isActive();

    // Toggle the object between its active and inactive states.
    void toggle();
}
