package com.mivorio.dev453956.app919610;

// Marker interface for a cancelable action.
public interface CancelableAction extends Cancelable {
}
