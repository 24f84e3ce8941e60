/*
 * Holds the PNG characteristics of a metadata display image and checks them in validate(), which
 * throws IllegalStateException through Guava's checkState at the first field that fails. All seven
 * numeric fields are required: width and height go through TypeValidator's unsigned-long check,
 * and the other five go through its octet check. The optional palette is handed to
 * RgbPalletteEntry.validate() one entry at a time, so a palette fault surfaces with that class's
 * message. toString only formats the fields and runs no checks.
 */
package com.sec.android.fido.uaf.message.metadata.statement;

import com.google.common.base.Preconditions;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.util.TypeValidator;

import java.util.List;

public class DisplayPngCharacteristicsDescriptor implements Message {

    /**
     * Boxed Integer types let an unset field stay null, so validate() can tell a missing value
     * apart from zero.
     */
    private Integer width;
    private Integer height;
    private Integer bitDepth;
    private Integer colorType;
    private Integer compression;
    private Integer filter;
    private Integer interlace;
    private List<RgbPalletteEntry> plte;

    @Override
    public void validate() {
        Preconditions.checkState(width != null, "width is NULL");
        Preconditions.checkState(TypeValidator.isUnsignedLong(width), "width is invalid value(cur:%d)", width);

        Preconditions.checkState(height != null, "height is NULL");
        Preconditions.checkState(TypeValidator.isUnsignedLong(height), "height is invalid value(cur:%d)", height);

        // The octet fields are narrowed with shortValue() before the octet check, so TypeValidator
        // sees the low 16 bits of the stored int and the message prints that narrowed value.
        Preconditions.checkState(bitDepth != null, "bitDepth is NULL");
        if (bitDepth != null) {
            Preconditions.checkState(TypeValidator.isOctet(bitDepth.shortValue()), "bitDepth is invalid value(cur:%d)", bitDepth.shortValue());
        }

        Preconditions.checkState(colorType != null, "colorType is NULL");
        if (colorType != null) {
            Preconditions.checkState(TypeValidator.isOctet(colorType.shortValue()), "colorType is invalid value(cur:%d)", colorType.shortValue());
        }

        Preconditions.checkState(compression != null, "compression is NULL");
        if (compression != null) {
            Preconditions.checkState(TypeValidator.isOctet(compression.shortValue()), "compression is invalid value(cur:%d)", compression.shortValue());
        }

        Preconditions.checkState(filter != null, "filter is NULL");
        if (filter != null) {
            Preconditions.checkState(TypeValidator.isOctet(filter.shortValue()), "filter is invalid value(cur:%d)", filter.shortValue());
        }

        Preconditions.checkState(interlace != null, "interlace is NULL");
        if (interlace != null) {
            Preconditions.checkState(TypeValidator.isOctet(interlace.shortValue()), "interlace is invalid value(cur:%d)", interlace.shortValue());
        }

        // The palette is optional and a null list passes. A list that is present must be non-empty
        // and free of null entries, and each entry's own validate() then checks its r, g and b.
        // The first failure ends the loop with an IllegalStateException.
        if (plte != null) {
            Preconditions.checkState(! plte.isEmpty(), "plte is EMPTY");

            for (RgbPalletteEntry rgbPalletteEntry : plte) {
                Preconditions.checkState(rgbPalletteEntry != null, "plte has NULL");
                rgbPalletteEntry.validate();
            }
        }
    }

    @Override
    public String toString() {
        return "DisplayPNGCharacteristicsDescriptor{" +
                "width=" + width +
                ", height=" + height +
                ", bitDepth=" + bitDepth +
                ", colorType=" + colorType +
                ", compression=" + compression +
                ", filter=" + filter +
                ", interlace=" + interlace +
                ", plte=" + plte +
                "}";
    }
}
