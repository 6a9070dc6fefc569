/*
 * Stand-in for com.facebook.FacebookException (Facebook sign-in service).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
