/*
 * Starts the stand-ins of this folder on the settings file's addresses and keys (see README): the messaging back end
 * and the PKI server. Their state lives in memory: credentials saved against an earlier run no longer match.
 */
package standin;

import io.aldaza.cryptobox.PropertyStore;

public class Main {
    public static void main(String[] args) throws Exception {
        PropertyStore settings = PropertyStore.load(args.length > 0 ? args[0] : "src/main/resources/cryptobox.properties");

        new MessagingBackend(settings.BACKEND_IP, settings.BACKEND_PORT, settings.PUBLIC_API_KEY, settings.PRIVATE_API_KEY);
        System.out.println("Messaging back end stand-in on " + settings.BACKEND_IP + ":" + settings.BACKEND_PORT);
        new PkiServer(settings);
        System.out.println("PKI server stand-in on " + settings.PUBLIC_KEY_LOOKUP_URL + ", trust store at " + settings.TRUST_STORE);
    }
}
