/*
 * Holds the authenticated OpenClaw caller for the current thread on ThreadLocalContextShelf, keyed
 * by the OpenClawAuthInfoDTO class; set stores it and get reads it back.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.impl.cell.user.cache.UserAuthorityThreadLocalCache;
import com.solberix.event.trace.utils.ThreadLocalContextShelf;
import com.solberix.foundation.session.api.SessionManager;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAuthInfoDTO;

public final class OpenClawSecurityContext {

    private OpenClawSecurityContext() {
    }

    public static void set(OpenClawAuthInfoDTO authInfo) {
        ThreadLocalContextShelf.SHELF.setForThread(authInfo);
    }

    public static OpenClawAuthInfoDTO get() {
        return (OpenClawAuthInfoDTO) ThreadLocalContextShelf.SHELF.get(OpenClawAuthInfoDTO.class);
    }

    /**
     * Besides the auth info, clear also drops the thread's session and cached user authority, so a
     * reused thread carries no earlier caller's identity.
     */
    public static void clear() {
        SessionManager.removeCurrentThreadSession();
        UserAuthorityThreadLocalCache.INSTANCE.clear();
        ThreadLocalContextShelf.SHELF.release(OpenClawAuthInfoDTO.class);
    }
}
