/*
 * Serializable carrier that the login filter fills with the return URL and the SSO ticket before
 * passing it to the login service.
 */
package com.solberix.plugin.dora.passport.model;

import java.io.Serializable;

public class DoraPassportLoginRequest implements Serializable {
    private static final long serialVersionUID = -2244883012600507722L;
    private String origin;
    private String ticket;

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getOrigin() {
        return this.origin;
    }

    public String getTicket() {
        return this.ticket;
    }
}
