package com.mivorio.dev453956.app919610;

// Listener for the banner events of AnimatedBanner.
public interface BannerListener {
}
