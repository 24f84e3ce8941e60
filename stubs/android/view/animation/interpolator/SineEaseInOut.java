/*
 * Stand-in for the device platform's SineEaseInOut animation curve: a sine ease.
 */
package android.view.animation.interpolator;

import android.view.animation.Interpolator;

public class SineEaseInOut implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) (1 - Math.cos(input * Math.PI)) / 2;
    }
}
