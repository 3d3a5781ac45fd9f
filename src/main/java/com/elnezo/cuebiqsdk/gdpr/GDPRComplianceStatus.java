/*
 * The stored consent choice; UNKNOWN makes startGDPRFlow run the full flow.
 */
package com.elnezo.cuebiqsdk.gdpr;

public enum GDPRComplianceStatus {
    UNKNOWN, ACCEPTED, REFUSED
}
