package com.alvolor.inappbilling.util;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has always an IabResult embedded with
 * it.
 */
public class IabException extends Exception {
    IabResult mResult;

    /**
     * Passes a null cause; the exception message always comes from the result.
     */
    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        // The result is required; a null one fails on getMessage() before the exception is built.
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() {
        return mResult;
    }
}
