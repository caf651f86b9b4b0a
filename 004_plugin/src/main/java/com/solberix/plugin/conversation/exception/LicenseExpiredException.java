/*
 * Unchecked exception with a fixed Chinese message saying registration has expired.
 */
package com.solberix.plugin.conversation.exception;

public class LicenseExpiredException extends RuntimeException {


    public LicenseExpiredException() {
        super("注册已经过期，无法使用");

    }
}
