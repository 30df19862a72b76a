package com.mimeren.browser.update.service;

/**
 * A failed update check: either a status the service answered with or the failure behind it.
 */
public class UpdateServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpdateServiceException(int status) {
        super("update service status " + status);
    }

    public UpdateServiceException(Throwable cause) {
        super(cause);
    }
}
