/*
 * Whether GDPR applies in the device's country; only NOT_APPLICABLE skips the consent dialog.
 */
package com.elnezo.cuebiqsdk.gdpr;

public enum CountryGDPRStatus {
    UNKNOWN, APPLICABLE, NOT_APPLICABLE
}
