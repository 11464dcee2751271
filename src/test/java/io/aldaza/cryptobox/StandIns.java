/*
 * Builds a per-test environment from a copy of the shipped properties. The backend port and the
 * key lookup URL point at free local ports, and the trust store and key folders are placed inside
 * the given folder. The result is written as settings.properties, read back through PropertyStore,
 * and used to start a MessagingBackend and a PkiServer. Tests hand settingsPath or settings to
 * CryptoBox and its storage; close shuts both servers down.
 */
package io.aldaza.cryptobox;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Properties;

import standin.MessagingBackend;
import standin.PkiServer;

/** Both stand-ins on free ports, with a settings file like the shipped one whose folders are temporary. */
public class StandIns implements AutoCloseable {
    public final String settingsPath;
    public final PropertyStore settings;
    private final MessagingBackend backend;
    private final PkiServer pki;

    public StandIns(Path dir) throws Exception {
        Properties properties = new Properties();
        try (InputStream inputStream = new FileInputStream("src/main/resources/cryptobox.properties")) {
            properties.load(inputStream);
        }
        // Each freePort call opens its own socket, so the backend and the lookup URL get
        // separately chosen ports.
        properties.setProperty("BACKEND_PORT", "" + freePort());
        properties.setProperty("PUBLIC_KEY_LOOKUP_URL", "https://localhost:" + freePort());
        properties.setProperty("TRUST_STORE", dir.resolve("truststore.bks").toString());
        properties.setProperty("KDI_KEY_STORES_PATH", dir.resolve("keystores").toString());
        properties.setProperty("KEY_PATH", dir.resolve("keys").toString());
        settingsPath = dir.resolve("settings.properties").toString();
        try (OutputStream outputStream = new FileOutputStream(settingsPath)) {
            properties.store(outputStream, null);
        }

        // Reading back through PropertyStore gives the servers and tests the same typed values
        // that CryptoBox reads from settingsPath.
        settings = PropertyStore.load(settingsPath);
        backend = new MessagingBackend(settings.BACKEND_IP, settings.BACKEND_PORT, settings.PUBLIC_API_KEY, settings.PRIVATE_API_KEY);
        pki = new PkiServer(settings);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the operating system pick any free port; the socket closes on return and
        // only the number is kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() throws Exception {
        backend.close();
        pki.close();
    }
}
