/*
 * Describes criteria for selecting authenticators. validate() checks that every criterion that is
 * set holds values the registries recognise. A null field passes, while a list that is set must be
 * non-empty and contain no null items. Identifiers are checked by format (AAIDs and key IDs
 * through TypeValidator, vendor IDs by pattern), flag fields by the registry classes' contains
 * methods, and nested extensions by Extension.validate(). toString formats the flag fields through
 * each registry's stringValueOf.
 */
package com.sec.android.fido.uaf.message.protocol;

import com.google.common.base.Preconditions;
import com.sec.android.fido.uaf.message.Message;
import com.sec.android.fido.uaf.message.registry.AssertionSchemes;
import com.sec.android.fido.uaf.message.registry.AttachmentHint;
import com.sec.android.fido.uaf.message.registry.AuthenticationAlgorithm;
import com.sec.android.fido.uaf.message.registry.KeyProtection;
import com.sec.android.fido.uaf.message.registry.MatcherProtection;
import com.sec.android.fido.uaf.message.registry.TagType;
import com.sec.android.fido.uaf.message.registry.TcDisplay;
import com.sec.android.fido.uaf.message.registry.UserVerification;
import com.sec.android.fido.uaf.message.util.TypeValidator;

import java.util.List;

public class MatchCriteria implements Message {

    private List<String> aaid;
    private List<String> vendorID;
    private List<String> keyIDs;

    // flags
    private Integer userVerification;
    /**
     * keyProtection, matcherProtection and tcDisplay are Shorts, while userVerification and
     * attachmentHint are Integers, and each is passed unchanged to its registry's contains check.
     */
    private Short keyProtection;
    private Short matcherProtection;
    private Integer attachmentHint;
    private Short tcDisplay;

    private List<Short> authenticationAlgorithms;
    private List<String> assertionSchemes;
    private List<Short> attestationTypes;
    private Short authenticatorVersion;

    private List<Extension> exts;


    @Override
    public void validate() {
        if (aaid != null) {
            Preconditions.checkState(! aaid.isEmpty(), "aaid is EMPTY");
            for (String curAaid : aaid) {
                Preconditions.checkState(curAaid != null, "aaid has NULL");
                Preconditions.checkState(TypeValidator.isValidAaid(curAaid), "AAID list has INVALID aaid format");
            }
        }

        if (vendorID != null) {
            Preconditions.checkState(! vendorID.isEmpty(), "vendorID is EMPTY");
            for (String curVendorId : vendorID) {
                Preconditions.checkState(curVendorId != null, "vendorID has NULL");
                // String.matches requires the whole string to match, so a vendor ID must be
                // exactly four hexadecimal digits in either case: "0A1f" passes, while "0A1" and
                // "0A1F2" fail.
                Preconditions.checkState(curVendorId.matches("\\p{XDigit}{4}"), "VendorID list has INVALID VendorID format");
            }
        }

        if (keyIDs != null) {
            Preconditions.checkState(! keyIDs.isEmpty(), "keyIDs is EMPTY");

            for (String curKeyID : keyIDs) {
                Preconditions.checkState(curKeyID != null, "keyIDs has NULL");

                // An IllegalArgumentException from TypeValidator's key ID check is reported as a
                // base64url fault, while a false result fails the checkState with the
                // decoded-length message.
                try {
                    Preconditions.checkState(TypeValidator.isValidKeyId(curKeyID),
                            "Length of decoded keyIDs has invalid KeyID(min:32, max:2048)"
                    );
                } catch (IllegalArgumentException e) {
                    throw new IllegalStateException("keyIDs has NOT encoded as base64url");
                }
            }
        }

        // Each flag is checked against its registry only when it is set, so criteria that omit a
        // flag impose no constraint for it.
        if (userVerification != null) {
            Preconditions.checkState(UserVerification.contains(userVerification), "userVerification is invalid value(cur:%s)", userVerification);
        }

        if (keyProtection != null) {
            Preconditions.checkState(KeyProtection.contains(keyProtection), "keyProtection is invalid value(cur:%s)", keyProtection);
        }

        if (matcherProtection != null) {
            Preconditions.checkState(MatcherProtection.contains(matcherProtection), "matcherProtection is invalid value(cur:%s)", matcherProtection);
        }

        if (attachmentHint != null) {
            Preconditions.checkState(AttachmentHint.contains(attachmentHint), "attachmentHint is invalid value(cur:%s)", attachmentHint);
        }

        if (tcDisplay != null) {
            Preconditions.checkState(TcDisplay.contains(tcDisplay), "tcDisplay is invalid value(cur:%s)", tcDisplay);
        }

        // Each algorithm code must be non-null and listed in AuthenticationAlgorithm, and a single
        // unknown code rejects the whole criteria object.
        if (authenticationAlgorithms != null) {
            Preconditions.checkState(! authenticationAlgorithms.isEmpty(), "authenticationAlgorithms is EMPTY");
            for (Short curAlgoType : authenticationAlgorithms) {
                Preconditions.checkState(curAlgoType != null, "authenticationAlgorithms has NULL");
                // Only checks that the algorithm is a known value.
                Preconditions.checkState(AuthenticationAlgorithm.contains(curAlgoType), "authenticationAlgorithms has INVALID value");
            }
        }

        if (assertionSchemes != null) {
            Preconditions.checkState(! assertionSchemes.isEmpty(), "assertionSchemes is EMPTY");
            for (String curAssertionScheme : assertionSchemes) {
                Preconditions.checkState(curAssertionScheme != null, "assertionSchemes has NULL");
                Preconditions.checkState(AssertionSchemes.contains(curAssertionScheme), "assertionSchemes has INVALID value");
            }
        }

        // Attestation types are checked with TagType.containAttestationType, so only tag values
        // that this registry accepts as attestation types pass.
        if (attestationTypes != null) {
            Preconditions.checkState(! attestationTypes.isEmpty(), "attestationTypes is EMPTY");
            for (Short curAttestationType : attestationTypes) {
                Preconditions.checkState(curAttestationType != null, "attestationTypes has NULL");
                Preconditions.checkState(TagType.containAttestationType(curAttestationType), "attestationTypes has INVALID value");
            }
        }

        if (authenticatorVersion != null) {
            Preconditions.checkState(TypeValidator.isUnsignedShort(authenticatorVersion), "authenticatorVersion is invalid value(cur:%s)", authenticatorVersion);
        }

        // Each extension validates itself, so a bad id length or data encoding in any one of them
        // fails the whole criteria object.
        if (exts != null) {
            Preconditions.checkState(! exts.isEmpty(), "exts is EMPTY");

            for (Extension curExtension : exts) {
                Preconditions.checkState(curExtension != null, "exts has NULL");
                curExtension.validate();
            }
        }
    }

    @Override
    public String toString() {
        // The flag fields are passed through each registry's stringValueOf rather than
        // concatenated directly, while the lists and authenticatorVersion are printed as they are.
        return "MatchCriteria{" +
                "aaid=" + aaid +
                ", vendorID=" + vendorID +
                ", keyIDs=" + keyIDs +
                ", userVerification=" + UserVerification.stringValueOf(userVerification) +
                ", keyProtection=" + KeyProtection.stringValueOf(keyProtection) +
                ", matcherProtection=" + MatcherProtection.stringValueOf(matcherProtection) +
                ", attachmentHint=" + AttachmentHint.stringValueOf(attachmentHint) +
                ", tcDisplay=" + TcDisplay.stringValueOf(tcDisplay) +
                ", authenticationAlgorithms=" + authenticationAlgorithms +
                ", assertionSchemes=" + assertionSchemes +
                ", attestationTypes=" + attestationTypes +
                ", authenticatorVersion=" + authenticatorVersion +
                ", exts=" + exts +
                '}';
    }
}
