package com.google.android.gms.ads.initialization;

/** Stand-in for AdMob's InitializationStatus (not served). */
public class InitializationStatus {
}
