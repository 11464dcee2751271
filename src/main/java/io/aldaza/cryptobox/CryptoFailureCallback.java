/*
 * Callback that receives the exception from a failed operation.
 */
package io.aldaza.cryptobox;

public interface CryptoFailureCallback {
    void onFail(Exception e);
}
