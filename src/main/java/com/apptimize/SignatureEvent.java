/*
 * Collects three fields of the given certificate into a map: subject and issuer as X.500 names in
 * RFC 2253 string form, and the serial number as a decimal string.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * Payload of an unexpected-signature report: who the app's signing certificate names.
 */
class SignatureEvent extends HashMap<String, Object> {

    SignatureEvent(X509Certificate certificate) {
        put("subject", certificate.getSubjectX500Principal().getName());
        put("issuer", certificate.getIssuerX500Principal().getName());
        put("serial", certificate.getSerialNumber().toString());
    }
}
