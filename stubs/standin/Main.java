/*
 * Starts the stand-ins of this folder on the settings file's ports and keys (see README): the messaging back end.
 */
package standin;

import io.aldaza.cryptobox.PropertyStore;

public class Main {
    public static void main(String[] args) throws Exception {
        PropertyStore settings = PropertyStore.load(args.length > 0 ? args[0] : "src/main/resources/cryptobox.properties");

        new MessagingBackend(settings.BACKEND_IP, settings.BACKEND_PORT, settings.PUBLIC_API_KEY, settings.PRIVATE_API_KEY);
        System.out.println("Messaging back end stand-in on " + settings.BACKEND_IP + ":" + settings.BACKEND_PORT);
    }
}
