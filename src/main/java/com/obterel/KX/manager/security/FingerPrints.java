/*
 * Holds a certificate's SHA-1 and MD5 fingerprint strings as plain fields.
 */
package com.obterel.KX.manager.security;

final class FingerPrints {
    public String sha1FingerPrint;

    public String md5FingerPrint;
}
