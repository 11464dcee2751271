/*
 * Checked exception whose message is built from a format string and arguments.
 */
package io.aldaza.cryptobox;

public class CryptoBoxCredentialsException extends Exception {

    CryptoBoxCredentialsException(String format, Object... args){
        super(String.format(format, args));
    }

    CryptoBoxCredentialsException(Exception e) {
        super(e);
    }
}
