/*
 * Stand-in for the device platform's multi-window style of an intent: it keeps its type and
 * options. The host's Intent has no style to take it, so nothing reads them.
 */
package com.samsung.android.multiwindow;

public class MultiWindowStyle {
    private final int mType;
    private int mOptions;

    public MultiWindowStyle(int type) {
        mType = type;
    }

    public void setOption(int option, boolean set) {
        mOptions = set ? mOptions | option : mOptions & ~option;
    }
}
