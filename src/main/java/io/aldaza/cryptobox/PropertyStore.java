/*
 * Reads a properties file into a holder whose public fields match the file's keys one to one. load
 * fills every field from the key of the same name, and callers then read the fields directly.
 */
package io.aldaza.cryptobox;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of a CryptoBox, read from a properties file whose keys are named like the fields.
 */
public class PropertyStore {
    public String BACKEND_IP;
    public int BACKEND_PORT;
    public String PUBLIC_API_KEY;
    public String PRIVATE_API_KEY;
    public long CACHE_EXPIRATION;
    public String SIGNING_KEY_ALIAS;
    public String TRUST_STORE;
    public String TRUST_STORE_PASSWORD;
    public String KDI_KEY_STORES_PATH;
    public String KEY_PATH;
    public String PUBLIC_KEY_LOOKUP_URL;
    public String KEY_DIST_CREDENTIALS;

    /**
     * The file is read fully and closed before any field is set, so a missing or unreadable file
     * throws IOException and no store is returned.
     */
    public static PropertyStore load(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream inputStream = new FileInputStream(path)) {
            properties.load(inputStream);
        }

        PropertyStore propertyStore = new PropertyStore();
        propertyStore.BACKEND_IP            = properties.getProperty("BACKEND_IP");
        // A missing or non-numeric BACKEND_PORT makes parseInt throw NumberFormatException.
        // CACHE_EXPIRATION below behaves the same way with parseLong. Missing string keys only
        // leave their fields null.
        propertyStore.BACKEND_PORT          = Integer.parseInt(properties.getProperty("BACKEND_PORT"));
        propertyStore.PUBLIC_API_KEY        = properties.getProperty("PUBLIC_API_KEY");
        propertyStore.PRIVATE_API_KEY       = properties.getProperty("PRIVATE_API_KEY");
        propertyStore.CACHE_EXPIRATION      = Long.parseLong(properties.getProperty("CACHE_EXPIRATION"));
        propertyStore.SIGNING_KEY_ALIAS     = properties.getProperty("SIGNING_KEY_ALIAS");
        propertyStore.TRUST_STORE           = properties.getProperty("TRUST_STORE");
        propertyStore.TRUST_STORE_PASSWORD  = properties.getProperty("TRUST_STORE_PASSWORD");
        propertyStore.KDI_KEY_STORES_PATH   = properties.getProperty("KDI_KEY_STORES_PATH");
        propertyStore.KEY_PATH              = properties.getProperty("KEY_PATH");
        propertyStore.PUBLIC_KEY_LOOKUP_URL = properties.getProperty("PUBLIC_KEY_LOOKUP_URL");
        propertyStore.KEY_DIST_CREDENTIALS  = properties.getProperty("KEY_DIST_CREDENTIALS");
        return propertyStore;
    }
}
