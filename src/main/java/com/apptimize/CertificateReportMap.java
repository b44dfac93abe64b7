/*
 * A map that starts with one entry, the certificate subject's X.500 name, and keeps the
 * certificate itself in a field.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/** The report of a debuggable build's signing certificate that is not a debug one. */
class CertificateReportMap extends HashMap<String, Object> {
    final X509Certificate certificate;

    CertificateReportMap(X509Certificate certificate) {
        this.certificate = certificate;
        put("", certificate.getSubjectX500Principal().getName());
    }
}
