package com.apptimize;

import java.security.cert.X509Certificate;

/**
 * The signing certificate of a debuggable app that is not a trusted build, recorded for the event log.
 */
class CertificateEvent {
    final X509Certificate certificate;

    CertificateEvent(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /** @return the certificate's subject name */
    @Override
    public String toString() {
        return certificate.getSubjectX500Principal().getName();
    }
}
