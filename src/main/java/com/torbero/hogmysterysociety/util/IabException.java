package com.torbero.hogmysterysociety.util;

/**
 * Thrown by the helper's synchronous calls when the store answers with an error.
 */
public class IabException extends Exception {
    public IabException(int response, String message) {
        super(new IabResult(response, message).toString());
    }
}
