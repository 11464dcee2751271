/*
 * Registers a uid through PublicKeyLookup against the servers from StandIns, then fetches it back.
 * The fetched EC key must equal the registered one, under a certificate whose common name is the
 * uid without its hash sign. A second registration and a validation for another uid must be
 * refused. A lookup whose trust store lacks the chain's issuer must fail with "Certificate chain
 * validation failed.".
 */
package io.aldaza.security.publickeylookup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.aldaza.cryptobox.CryptoBoxCredentials;
import io.aldaza.cryptobox.CryptoBoxFileStorage;
import io.aldaza.cryptobox.StandIns;
import io.aldaza.security.SecurityUtil;

import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublicKeyLookupTest {

    @Test
    void registeredKeysAreFetchedOnlyWhenTheyChainToTheKdcUnderTheirUid(@TempDir Path dir) throws Exception {
        try (StandIns standIns = new StandIns(dir)) {
            CryptoBoxFileStorage storage = new CryptoBoxFileStorage(standIns.settings);
            PublicKeyLookup lookup = new PublicKeyLookup(standIns.settings, storage);

            CryptoBoxCredentials carol = lookup.register("#carol", "password");
            PublicKeyLookupResponse response = lookup.fetch("#carol");
            assertArrayEquals(carol.getCryptoPublicKey(), response.getECKey());
            assertEquals("carol", SecurityUtil.getCommonName(response.getCertificate()));
            assertEquals("uid already registered", assertThrows(PublicKeyLookupException.class, () -> lookup.register("#carol", "password")).getMessage());

            assertThrows(PublicKeyLookupException.class, () -> response.validate("#dave", carol.getTrustManager()));

            KeyStore withoutKdc = storage.loadTrustStore();
            // Removes the entry for the chain's second certificate, its issuer, from the loaded
            // trust store, which leaves the leaf with no trusted issuer.
            withoutKdc.deleteEntry(withoutKdc.getCertificateAlias(response.getCertificateChain()[1]));
            PublicKeyLookup distrusting = new PublicKeyLookup(standIns.settings.PUBLIC_KEY_LOOKUP_URL,
                    standIns.settings.KEY_DIST_CREDENTIALS, withoutKdc, storage);
            assertEquals("Certificate chain validation failed.",
                    assertThrows(PublicKeyLookupException.class, () -> distrusting.fetch("#carol")).getMessage());
        }
    }
}
