/*
 * Stand-in for the device platform's fingerprint service event.
 */
package com.samsung.android.fingerprint;

public class FingerprintEvent {
    public int eventId;
    public int eventStatus;
    public int eventResult;
    public int imageQuality;
    public String imageQualityFeedback;
    public int swipeSpeed;

    public int getImageQuality() {
        return imageQuality;
    }

    public String getImageQualityFeedback() {
        return imageQualityFeedback;
    }

    public int getSwipeSpeed() {
        return swipeSpeed;
    }
}
