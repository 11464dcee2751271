/*
 * STAND-IN for the PKI (key distribution) server, which cannot be had here. A small working server written from
 * what io.aldaza.security.publickeylookup.PublicKeyLookup sends and checks; it is not the real service.
 * Registered users live in memory only; the CA ("kdc") and TLS keys are made anew at every start.
 *
 * HTTPS (TLSv1.2) at PUBLIC_KEY_LOOKUP_URL; JSON POSTs to /pki/registerUser and /pki/getUIDInfo, answered with
 * status 200 and JSON, {"error": reason} when refused. At start it writes the BKS trust store (kdc and TLS
 * certificates) that CryptoBoxFileStorage.loadTrustStore reads at TRUST_STORE.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.aldaza.cryptobox.PropertyStore;
import io.aldaza.security.Crypto;
import io.aldaza.security.SecurityUtil;
import io.aldaza.security.SignUtil;
import io.norvimex.outbox.Util;
import io.norvimex.outbox.Values;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.spongycastle.util.encoders.Base64;

public class PkiServer implements Closeable {
    private static final X500Name KDC_NAME = new X500Name("CN=kdc");

    private final String apiKey;
    private final KeyPair kdcKeyPair;
    private final X509Certificate kdc;
    private final HttpsServer server;
    private final Map<String, Values> users = new HashMap<>();  // uid -> its answer {crt, kdc, eck, ecks}
    private long serial = 1;

    public PkiServer(PropertyStore settings) throws Exception {
        Crypto.init();
        URL url = new URL(settings.PUBLIC_KEY_LOOKUP_URL);
        this.apiKey = settings.KEY_DIST_CREDENTIALS;

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        kdcKeyPair = generator.generateKeyPair();
        kdc = certificate(KDC_NAME, SubjectPublicKeyInfo.getInstance(kdcKeyPair.getPublic().getEncoded()), null);
        KeyPair tlsKeyPair = generator.generateKeyPair();
        X509Certificate tls = certificate(new X500Name("CN=" + url.getHost()),
                SubjectPublicKeyInfo.getInstance(tlsKeyPair.getPublic().getEncoded()), url.getHost());

        KeyStore trustStore = KeyStore.getInstance("BKS", "SC");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("kdc", kdc);
        trustStore.setCertificateEntry("tls", tls);
        File trustStoreFile = new File(settings.TRUST_STORE);
        trustStoreFile.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream outputStream = new FileOutputStream(trustStoreFile)) {
            trustStore.store(outputStream, settings.TRUST_STORE_PASSWORD.toCharArray());
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tls", tlsKeyPair.getPrivate(), new char[0], new Certificate[] {tls, kdc});
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, new char[0]);
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/pki/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** A certificate for the subject's key, signed by the kdc: a CA certificate for the kdc, with a DNS name for a TLS certificate. */
    private X509Certificate certificate(X500Name subject, SubjectPublicKeyInfo publicKey, String dnsName) throws Exception {
        Date now = new Date();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(KDC_NAME, BigInteger.valueOf(serial++), now,
                new Date(now.getTime() + 365L * 24 * 3600 * 1000), subject, publicKey);
        if (subject.equals(KDC_NAME)) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (dnsName != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("SC").build(kdcKeyPair.getPrivate())));
    }

    private static String pem(X509Certificate certificate) throws IOException {
        StringWriter output = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(output)) {
            writer.writeObject(certificate);
        }
        return output.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Values request = Values.init(Util.JSONParse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Values answer;
        try {
            if (!apiKey.equals(request.getString("apikey"))) {
                throw new GeneralSecurityException("bad apikey");
            }
            answer = exchange.getRequestURI().getPath().equals("/pki/registerUser") ? register(request) : lookup(request.getString("uid"));
        } catch (Exception e) {
            answer = Values.init("error", e.getMessage());
        }
        byte[] body = Util.JSONStringify(answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized Values lookup(String uid) throws GeneralSecurityException {
        if (!users.containsKey(uid)) {
            throw new GeneralSecurityException("unknown uid");
        }
        return users.get(uid);
    }

    private synchronized Values register(Values request) throws Exception {
        String uid = request.getString("uid");
        if (users.containsKey(uid)) {
            throw new GeneralSecurityException("uid already registered");
        }
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(request.getString("csr"))).readObject();
        PublicKey publicKey = new JcaPKCS10CertificationRequest(csr).setProvider("SC").getPublicKey();
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("SC").build(publicKey))) {
            throw new GeneralSecurityException("bad CSR signature");
        }
        if (!new X500Name("CN=" + SecurityUtil.stripHashTagIfExists(uid)).equals(csr.getSubject())) {
            throw new GeneralSecurityException("CSR CN is not the uid");
        }
        if (!SignUtil.verifySignature(Base64.decode(request.getString("eck")), Base64.decode(request.getString("ecks")), (ECPublicKey) publicKey)) {
            throw new GeneralSecurityException("bad eck signature");
        }

        users.put(uid, Values.init("crt", pem(certificate(csr.getSubject(), csr.getSubjectPublicKeyInfo(), null)))
                .set("kdc", pem(kdc))
                .set("eck", request.getString("eck"))
                .set("ecks", request.getString("ecks")));
        return users.get(uid);
    }
}
