/*
 * Response body saying whether a user is bound, with one factory for the unbound case and one for
 * the bound case.
 */
package com.solberix.plugin.dora.controller.dto;

import lombok.Data;

@Data
public class FRBindingStatusResponse {
    private boolean bound;
    private String frUsername;
    private Long expiresAt;

    /**
     * frUsername and expiresAt are left null in the unbound response.
     */
    public static FRBindingStatusResponse notBound() {
        FRBindingStatusResponse resp = new FRBindingStatusResponse();
        resp.setBound(false);
        return resp;
    }

    public static FRBindingStatusResponse bound(String frUsername, Long expiresAt) {
        FRBindingStatusResponse resp = new FRBindingStatusResponse();
        resp.setBound(true);
        resp.setFrUsername(frUsername);
        resp.setExpiresAt(expiresAt);
        return resp;
    }
}
