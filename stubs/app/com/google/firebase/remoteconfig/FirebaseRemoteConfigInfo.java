package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's fetch info (not served by a registry here).
 */
public interface FirebaseRemoteConfigInfo {
    int getLastFetchStatus();
}
