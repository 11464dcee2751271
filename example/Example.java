/*
 * Example: two CryptoBox users on the shipped settings (this machine's stand-ins, see README). Bob prints what he
 * receives; Alice sends him the text given on the command line, and Bob verifies her signature of it.
 */
import io.aldaza.cryptobox.CryptoBox;
import io.aldaza.cryptobox.CryptoBoxFileStorage;
import io.aldaza.cryptobox.PropertyStore;
import io.norvimex.outbox.Values;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.spongycastle.util.encoders.Base64;

public class Example {
    public static void main(String[] args) throws Exception {
        String settings = "src/main/resources/cryptobox.properties";
        String text = String.join(" ", args);

        CryptoBox alice = new CryptoBox("#alice", "alice's password", settings, new CryptoBoxFileStorage(PropertyStore.load(settings)));
        CryptoBox bob = new CryptoBox("#bob", "bob's password", settings, new CryptoBoxFileStorage(PropertyStore.load(settings)));

        CountDownLatch arrived = new CountDownLatch(1);
        bob.attachInbox((payload, options, preset) -> {
            System.out.println("Bob received from " + options.getString("from") + ": " + payload.getString("text"));
            if (text.equals(payload.getString("text"))) {
                arrived.countDown();
            }
        });
        bob.start();
        alice.start();

        alice.put("#bob", Values.init("text", text), null, null, e -> System.out.println("Alice could not send: " + e));
        boolean received = arrived.await(30, TimeUnit.SECONDS);

        String data = Base64.toBase64String(text.getBytes(StandardCharsets.UTF_8));
        System.out.println("Bob verifies Alice's signature: " + bob.verify(data, alice.sign(data), "#alice"));

        alice.resign();
        bob.resign();
        System.exit(received ? 0 : 1);
    }
}
