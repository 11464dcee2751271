package io.aldaza.security.publickeylookup;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.ssl.SSLContexts;

import io.aldaza.cryptobox.CryptoBoxCredentials;
import io.aldaza.cryptobox.CryptoBoxCredentialsException;
import io.aldaza.cryptobox.CryptoBoxStorage;
import io.aldaza.cryptobox.PropertyStore;
import io.aldaza.security.CertificateSigningRequest;
import io.aldaza.security.KeyAgreement;
import io.aldaza.security.SecurityUtil;
import io.aldaza.security.SignUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.encoders.Base64;

/**
 * Fetches public keys from the PKI server.
 * <p>
 *  Validation of the keys is done using knowledge of the stored root certificates.
 */
public class PublicKeyLookup {

  static final String GET_UID_INFO_PATH = "/pki/getUIDInfo";
  static final String ADD_TOKEN_PATH = "/pki/addToken";
  static final String REGISTER_USER_PATH = "/pki/registerUser";

  static final String REVOKE_CERTIFICATE_PATH = "/pki/revokeCertificate";

  /**
   * These JSON field names are used both in requests and when reading replies, so the client and
   * server must agree on them.
   */
  static final String UID = "uid";
  static final String KD_CRT = "kdc";
  static final String REGISTER_USER_CSR = "csr";
  static final String REGISTER_USER_CRT = "crt";
  static final String EC_KEY = "eck";
  static final String EC_KEY_SIGN = "ecks";
  static final String API_KEY = "apikey";
  static final String REVOCATION_PASS = "revpass";

  static final String OK_RESPONSE = "OK";
  static final String ERROR_KEY = "error";

  private final String url;
  private final String apiKey;
  private final KeyStore trustStore;
  private final X509TrustManager trustManager;
  private final CryptoBoxStorage storage;

  /**
   * Create a public key lookup object with connection setup.
   *
   * @param url        The public key lookup server (PKI server).
   * @param apiKey     The API password to access the server.
   * @param trustStore A truststore to fetch TLS certificates from.
   * @param storage    Storage provider for cryptobox credentials.
   * @throws PublicKeyLookupException General error - see message for details.
   */
  public PublicKeyLookup(final String url, final String apiKey, final KeyStore trustStore,
                         final CryptoBoxStorage storage) throws PublicKeyLookupException {

    this.url = url;
    this.apiKey = apiKey;
    this.trustStore = trustStore;
    this.storage = storage;

    try {
      TrustManagerFactory trustManagerFactory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

      trustManagerFactory.init(trustStore);

      // The first trust manager of the default factory is used. Responses' certificate chains are
      // checked with it, separately from the TLS handshake.
      this.trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    } catch (GeneralSecurityException e) {
      throw new PublicKeyLookupException(e);
    }
  }

  /**
   * Creates a public key lookup with the truststore loaded from the given storage.
   *
   * @param propertyStore Key distribution properties (public URL, API key).
   * @param storage       Storage provider for the truststore and cryptobox credentials.
   * @throws PublicKeyLookupException if the trust store could not be loaded.
   */
  public PublicKeyLookup(final PropertyStore propertyStore,
                         final CryptoBoxStorage storage) throws PublicKeyLookupException {

    // this(...) must be the first statement, so the trust store is loaded through a static helper
    // inside the argument list.
    this(propertyStore.PUBLIC_KEY_LOOKUP_URL, propertyStore.KEY_DIST_CREDENTIALS,
        loadTrustStore(propertyStore, storage), storage);
  }

  /**
   * Loads the truststore from the given storage.
   *
   * @param propertyStore Key distribution properties.
   * @param storage       Storage provider holding the truststore.
   * @return The truststore.
   * @throws PublicKeyLookupException if the trust store could not be loaded.
   */
  private static KeyStore loadTrustStore(final PropertyStore propertyStore,
                                         final CryptoBoxStorage storage)
      throws PublicKeyLookupException {

    try {
      return storage.loadTrustStore();
    } catch (CryptoBoxStorage.StorageException e) {
      // The storage failure message is kept in the exception text.
      throw new PublicKeyLookupException("Could not load trust store. (%s)", e.getMessage());
    }
  }

  /**
   * Register a user ID, a new key pair for key agreement will be generated for the user.
   * All public keys will be uploaded to a PKI server for verification by other users.
   *
   * @param uid The user id to register.
   * @return CryptoBox credentials of the new user.
   * @throws PublicKeyLookupException General error - see message for details.
   */
  public synchronized CryptoBoxCredentials register(String uid, String password)
      throws PublicKeyLookupException {
    try {
      // A fresh key agreement key pair is generated for every call.
      return register(uid, password, KeyAgreement.getKeyPair());
    } catch (GeneralSecurityException e) {
      e.printStackTrace();
      System.out.println(e.getMessage());
      throw new PublicKeyLookupException("Could not generate key pair.");
    }
  }

  /**
   * Register a user ID using the provided cryptographic key-pair.
   *
   * @param uid           The user id to register.
   * @param cryptoKeyPair The provided cryptographic keys used for key agreement.
   * @return Cryptobox credentials acquired from the PKI server.
   * @throws PublicKeyLookupException   General error - see message for details.
   * @throws GeneralSecurityException
   */
  public synchronized CryptoBoxCredentials register(String uid, final String password,
                                                    final KeyPair cryptoKeyPair)
      throws PublicKeyLookupException, GeneralSecurityException {

    final CertificateSigningRequest csr = new CertificateSigningRequest(uid);
    byte[] ecKey = cryptoKeyPair.getPublic().getEncoded();

    byte[] ecKeySign;
    try {
      // The ECDH public key is signed with the CSR's private key. This ties the key agreement key
      // to the key pair that the returned certificate must carry.
      ecKeySign = SignUtil.signData(ecKey, (ECPrivateKey) csr.getPrivateKey());
    } catch (CryptoException | OperatorCreationException e) {
      throw new PublicKeyLookupException("Could not sign generated public key.");
    }

    // Six request fields: uid, API key, CSR, EC key, its signature and the revocation password.
    Map<String, String> map = new HashMap<>(6);
    map.put(UID, uid);
    map.put(API_KEY, apiKey);
    map.put(REGISTER_USER_CSR, csr.toString());
    map.put(EC_KEY, Base64.toBase64String(ecKey));
    map.put(EC_KEY_SIGN, Base64.toBase64String(ecKeySign));
    map.put(REVOCATION_PASS, password);

    PublicKeyLookupResponse response = post(REGISTER_USER_PATH, map);

    // The chain is checked against the trust store first. Only then is its content compared with
    // what this request sent.
    response.validate(uid, trustManager);
    // The server must echo back exactly the CN, certificate public key and EC key that were sent,
    // and the certificate must be currently valid.
    validateRegistrationParameters(csr, ecKey, response);

    try {
      return new CryptoBoxCredentials(uid, cryptoKeyPair,
          (ECPrivateKey) csr.getPrivateKey(), response.getCertificateChain(), trustManager, storage);
    } catch (CryptoBoxCredentialsException e) {
      throw new PublicKeyLookupException("Could not create new cryptobox credentials. (%s)",
          e.getMessage());
    }
  }

  /**
   * Get the user's public key information from the PKI server.
   *
   * @param uid The user id to get information about.
   * @return The public keys of the user (x509 server and x509 client and ECDH key).
   * @throws PublicKeyLookupException General error - see message for details.
   */
  public synchronized PublicKeyLookupResponse fetch(String uid)
      throws PublicKeyLookupException {
    // A lookup sends only the uid and the API key.
    Map<String, String> map = new HashMap<String, String>();
    map.put(UID, uid);
    map.put(API_KEY, apiKey);
    PublicKeyLookupResponse response = post(GET_UID_INFO_PATH, map);
    // The response is validated for the requested uid, so a reply about another user is rejected.
    response.validate(uid, trustManager);
    return response;
  }

  /**
   * Validate the registration parameters including certificate received from server.
   *
   * @param csr       The provided certificate signing request.
   * @param ecKey     The provided ECDH public key
   * @param response  The returned response from the PKI server
   * @throws PublicKeyLookupException
   */
  private void validateRegistrationParameters(CertificateSigningRequest csr,
                                              byte[] ecKey, PublicKeyLookupResponse response)
      throws PublicKeyLookupException {
    try {
      // The CN of the issued certificate must equal the uid placed in the CSR.
      if (!SecurityUtil.getCommonName(response.getCertificate()).equals(csr.getUID())) {
        throw new PublicKeyLookupException("Mismatch between CSR CN and returned certificate");
      }
    } catch (CertificateEncodingException e) {
      throw new PublicKeyLookupException("Could not extract CN from received certificate");
    }
    try {
      // Keys are compared by their encoded bytes, so any difference in encoding counts as a
      // mismatch.
      if (!Arrays.equals(response.getCertificate().getPublicKey().getEncoded(),
          csr.getPublicKey().getEncoded())) {
        throw new PublicKeyLookupException("Invalid public key in certificate");
      }
      // Throws if the current time is outside the certificate's validity period. The catch below
      // reports this as an invalid certificate.
      response.getCertificate().checkValidity();
    } catch (Exception e) {
      throw new PublicKeyLookupException("Invalid certificate: "
          + e.getClass() + " :: " + e.getMessage());
    }
    // The EC key stored by the server must match the sent key byte for byte.
    if (!Arrays.equals(response.getECKey(), ecKey)) {
      throw new PublicKeyLookupException("Returned key not equal to provided key");
    }
  }

  /**
   * Send a post request to the key distribution server, with a JSON map as input and output.
   *
   * @param path The path of this key distribution API to invoke.
   * @param hmapOut The parameters to give to the server.
   * @return The parsed response of the server.
   * @throws PublicKeyLookupException General error - see message for details.
   */
  private PublicKeyLookupResponse post(String path, Map<String, String> hmapOut)
      throws PublicKeyLookupException {
    try {
      final AtomicReference<String> resp = new AtomicReference<>();
      final AtomicReference<PublicKeyLookupException> ex = new AtomicReference<>();
      final AtomicBoolean done = new AtomicBoolean();

      //Start anonymous thread, and make it notify us once done.
      new Thread() {
        @Override
        public void run() {
          try {
            HttpPost request = createHTTPRequest(hmapOut, url + path);
            resp.set(readHTTPResponse(request));
          } catch (PublicKeyLookupException e) {
            ex.set(e);
          }
          // done is set and notifyAll is called under the lock on resp, the same monitor the
          // caller waits on.
          synchronized (resp) {
            done.set(true);
            resp.notifyAll();
          }
        }
      }.start();

      //Wait until the thread is done before accessing resp; it may be done before we wait.
      synchronized (resp) {
        // The loop covers two cases: the worker may finish before this thread waits, and wait()
        // can return without a notify. Because done is set while holding the same lock, no
        // notification is lost.
        while (!done.get()) {
          try {
            resp.wait();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }

      // A failure on the worker thread is rethrown here on the calling thread. In that case resp
      // was never set.
      if (ex.get() != null) {
        throw ex.get();
      }

      Map<String, String> responseMap;
      // The body is parsed as a flat JSON object. Text that is not valid JSON raises
      // JsonSyntaxException, which the outer catch turns into a PublicKeyLookupException.
      responseMap = new Gson().fromJson(resp.get(), Map.class);

      // A server "error" entry wins over every other field, so certificates are only parsed from
      // successful replies.
      if (responseMap.containsKey(ERROR_KEY)) {
        throw new PublicKeyLookupException(responseMap.get(ERROR_KEY));
      }

      // Index 0 holds the user's certificate ("crt") and index 1 the server's certificate ("kdc").
      // The response takes index 0 as its leaf, so swapping the order would validate the wrong
      // certificate.
      X509Certificate[] certificateChain = new X509Certificate[2];
      try {
        certificateChain[0] =
            SecurityUtil.convertPEMToCertificate(responseMap.get(REGISTER_USER_CRT));
        certificateChain[1] =
            SecurityUtil.convertPEMToCertificate(responseMap.get(KD_CRT));
      } catch (CertificateException | NoSuchProviderException e) {
        throw new PublicKeyLookupException("Could not parse certificates received from server.");
      }

      // The key and its signature are only Base64-decoded here. The caller checks them through
      // validate().
      final byte[] ecKey = Base64.decode(responseMap.get(EC_KEY));
      final byte[] ecKeySign = Base64.decode(responseMap.get(EC_KEY_SIGN));
      return new PublicKeyLookupResponse(ecKey, ecKeySign, certificateChain[0], certificateChain);
    } catch (JsonSyntaxException e) {
      throw new PublicKeyLookupException("Response from server was not a valid JSON map.");
    }
  }

  /**
   * Reads the HTTP response, does blocking IO.
   *
   * @param request The current HTTP request.
   * @return The response of server.
   * @throws PublicKeyLookupException General error - see message for details.
   */
  private String readHTTPResponse(HttpPost request)
      throws PublicKeyLookupException {
    try {
      final BasicResponseHandler handler = new BasicResponseHandler();

      final CloseableHttpClient client = setupClient();

      final CloseableHttpResponse response = client.execute(request);
      // BasicResponseHandler returns the body as a string and throws for status codes of 300 and
      // above. That exception and every other Throwable are reported as an I/O error.
      return handler.handleResponse(response);

    } catch (Throwable e) {
      e.printStackTrace();
      throw new PublicKeyLookupException("PKI server I/O error.");
    }
  }

  /**
   * Create a new http request object with appropriate headers.
   *
   * @param map  A map that will be converted to a JSON string.
   * @param path The path to upload.
   * @return A new Apache http request object.
   */
  private HttpPost createHTTPRequest(Map<String, String> map, String path) {
    StringEntity postingString;
    try {
      // The request map is serialized as a JSON object and sent as the POST body.
      postingString = new StringEntity(new Gson().toJson(map));
    } catch (UnsupportedEncodingException e) {
      return null;
    } catch (JsonSyntaxException e) {
      return null;
    } catch (JsonIOException e) {
      return null;
    }

    HttpPost request = new HttpPost(path);
    request.setHeader("Content-type", "application/json; charset=uft-8");
    request.setEntity(postingString);

    return request;
  }

  /**
   * Creates a default secure client connection.
   *
   * @return A new HTTP client that will be connected to the PKI server.
   * @throws KeyStoreException
   * @throws NoSuchAlgorithmException
   * @throws KeyManagementException
   */
  private CloseableHttpClient setupClient()
      throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
    // TLS trusts the same trust store that validates response chains. Passing null as the strategy
    // keeps the default certificate checking.
    SSLContext sslcontext = SSLContexts.custom()
        .loadTrustMaterial(trustStore, null)
        .build();
    // Only TLSv1.2 is enabled, and the default hostname verifier checks the server name against
    // its certificate.
    SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
        sslcontext,
        new String[]{"TLSv1.2"},
        null,
        SSLConnectionSocketFactory.getDefaultHostnameVerifier()
    );

    return HttpClients.custom().setSSLSocketFactory(sslsf).build();
  }
}
