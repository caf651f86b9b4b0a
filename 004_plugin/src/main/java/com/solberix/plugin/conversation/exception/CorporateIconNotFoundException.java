/*
 * Unchecked exception with a fixed message for a missing corporate icon.
 */
package com.solberix.plugin.conversation.exception;

public class CorporateIconNotFoundException extends RuntimeException {


    public CorporateIconNotFoundException() {
        super("Corporate icon not found");

    }

}
