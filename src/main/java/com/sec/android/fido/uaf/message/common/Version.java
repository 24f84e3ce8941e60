/*
 * Represents a UAF protocol version as a major and a minor number, compared by value and ordered
 * by major first, then minor. Instances come only from Builder.build, which validates before
 * returning, so a Version that fails its checks is never handed out.
 */
package com.sec.android.fido.uaf.message.common;

import com.google.common.base.Preconditions;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.util.TypeValidator;

public final class Version implements Message, Comparable<Version> {
    private final Short major;
    private final Short minor;

    private Version(Builder builder) {
        major = builder.major;
        minor = builder.minor;
    }

    public static Builder newBuilder(int major, int minor) {
        return new Builder(major, minor);
    }

    public void validate() {
        Preconditions.checkState(major != null, "major is NULL");
        Preconditions.checkState(TypeValidator.isUnsignedShort(major), "major is invalid value", major);
        Preconditions.checkState(minor != null, "minor is NULL");
        Preconditions.checkState(TypeValidator.isUnsignedShort(minor), "minor is invalid value", minor);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (this != o) {
            if(o == null || o instanceof Version != true) {
                result = false;

            } else {
                Version v = (Version) o;

                // Both fields are non-null in any built instance, since the builder boxes
                // primitive shorts, so these equals calls cannot fail on null.
                if(v.major.equals(major) != true || v.minor.equals(minor) != true) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hashCode = 17;

        // For version 1.0 this gives 31 * 17 + 1 = 528, then 31 * 528 + 0 = 16368.
        hashCode = 31 * hashCode + major;
        hashCode = 31 * hashCode + minor;

        return hashCode;
    }

    @Override
    public int compareTo(Version another) {
        // Subtracting two shorts fits in an int, so the sign is exact: 1.2 against 1.0 gives 0 for
        // major, then 2 for minor.
        int comparedValue = major - another.major;

        if(comparedValue == 0) {
            comparedValue = minor - another.minor;
        }

        return comparedValue;
    }

    @Override
    public String toString() {
        return "Version{" +
                "major=" + major +
                ", minor=" + minor +
                '}';
    }

    public static final class Builder {
        private Short major;
        private Short minor;

        private Builder(int major, int minor) {
            // Narrowing wraps values outside the short range, so 40000 is stored as -25536 before
            // validate sees it.
            this.major = (short) major;
            this.minor = (short) minor;
        }

        public Version build() {
            Version version = new Version(this);

            version.validate();

            return version;
        }
    }
}
