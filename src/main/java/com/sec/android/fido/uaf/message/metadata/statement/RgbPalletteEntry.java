/*
 * Holds one palette colour as three components. In validate(), each of r, g and b must be non-null
 * and must pass TypeValidator's unsigned-short check, and the first bad one fails with
 * IllegalStateException; DisplayPngCharacteristicsDescriptor calls it for every palette entry.
 */
package com.sec.android.fido.uaf.message.metadata.statement;

import com.google.common.base.Preconditions;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.util.TypeValidator;

public class RgbPalletteEntry implements Message {

    private Integer r;
    private Integer g;
    private Integer b;

    @Override
    public void validate() {
        // Each null check runs before its value check, so the value check and its %d message only
        // ever receive a value that is set.
        Preconditions.checkState(r != null, "r is NULL");
        Preconditions.checkState(TypeValidator.isUnsignedShort(r), "r is invalid value(cur:%d)", r);

        Preconditions.checkState(g != null, "g is NULL");
        Preconditions.checkState(TypeValidator.isUnsignedShort(g), "g is invalid value(cur:%d)", g);

        Preconditions.checkState(b != null, "b is NULL");
        Preconditions.checkState(TypeValidator.isUnsignedShort(b), "b is invalid value(cur:%d)", b);
    }

    @Override
    public String toString() {
        return "rgbPalletteEntry{" +
                "r=" + r +
                ", g=" + g +
                ", b=" + b +
                "}";
    }
}
