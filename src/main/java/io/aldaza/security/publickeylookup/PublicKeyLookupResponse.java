package io.aldaza.security.publickeylookup;

import io.aldaza.security.CertificateValidation;
import io.aldaza.security.SecurityUtil;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Representation of a registered user from the PKI server.
 */
public class PublicKeyLookupResponse {

  final byte[] ecKey;
  final byte[] ecKeySign;
  final X509Certificate certificate;
  final X509Certificate[] certificateChain;

  /**
   * Constructs a representation of a user with provided public keys.
   *
   * @param ecKey            ECDH public key of user.
   * @param ecKeySignature   The ECDSA signature of the ECDH public key of user.
   * @param certificate      X509 certificate for the user's public key.
   * @param certificateChain The complete certificate chain of the user, including intermediate certificates.
   */
  public PublicKeyLookupResponse(byte[] ecKey, byte[] ecKeySignature,
                                 X509Certificate certificate,
                                 X509Certificate[] certificateChain) {

    this.ecKey = ecKey;
    this.ecKeySign = ecKeySignature;
    this.certificate = certificate;
    this.certificateChain = certificateChain;
  }

  /**
   * Get the ECDH public key.
   *
   * @return The ECDH public key in ASN.1 format of the user.
   */
  public byte[] getECKey() {
    return ecKey;
  }

  /**
   * Return the X509 certificate of the user.
   *
   * @return An X509 certificate.
   */
  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * Get the complete certificate chain. The certificate chain includes intermediates
   * to a trusted anchor.
   *
   * @return The complete certificate chain of the user.
   */
  public X509Certificate[] getCertificateChain() {
    return certificateChain;
  }

  /**
   * Checks if the retrieved keys are still valid with respect to the provided uid.
   *
   * @param uid          The UID that created the object.
   * @param trustManager A manager that knows the trusted certificates.
   * @throws PublicKeyLookupException if the CN does not match or the certificate chain is invalid.
   */
  void validate(String uid, X509TrustManager trustManager) throws PublicKeyLookupException {

    uid = SecurityUtil.stripHashTagIfExists(uid);

    try {
      final String cn = SecurityUtil.getCommonName(certificate);
      if (!cn.equals(uid)) {
        throw new PublicKeyLookupException("CN not equal to claimed uid.");
      }
    } catch (CertificateEncodingException e) {
      throw new PublicKeyLookupException("Can not decode certificate.");
    }

    try {
      CertificateValidation.validate(trustManager, certificateChain);
    } catch (CertificateException e) {
      throw new PublicKeyLookupException("Certificate chain validation failed.");
    }
  }
}
