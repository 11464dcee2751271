package io.aldaza.security.publickeylookup;

/**
 * Errors returned from the PublicKeyLookup class.
 */
@SuppressWarnings("serial")
public class PublicKeyLookupException extends Exception {

    /**
     * Constructs a new exception with the exception as the cause.
     *
     * @param e Cause.
     */
    public PublicKeyLookupException(final Exception e) {
        super(e);
    }

    /**
     * Create a new specific error.
     *
     * @param format The format string that contains %s parameters.
     * @param args Arguments that will be inserted into the format string.
     */
    public PublicKeyLookupException(final String format, final Object... args) {
        super(String.format(format, args));
    }
}
