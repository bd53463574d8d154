// Stand-in for the Facebook SDK's ProfileTracker: the stand-in sign-in sets the profile before reporting success, so nothing is tracked.
package com.facebook;

public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
