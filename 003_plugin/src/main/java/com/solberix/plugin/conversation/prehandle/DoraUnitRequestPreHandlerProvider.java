/*
 * Combines three pre-handle providers behind one entry point. A request is accepted if any of them
 * accepts it. `preHandle` then runs, in list order, each provider that accepts the request, and
 * stops at the first one that returns false.
 */
package com.solberix.plugin.conversation.prehandle;

import com.solberix.plugin.dora.auth.controller.DoraAuthRequestPreHandleProvider;
import com.solberix.plugin.dora.controller.OpenClawRequestPreHandleProvider;
import com.fr.decision.fun.impl.AbstractRequestPreHandleProvider;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @description: Dora单元请求前置拦截
 */
public class DoraUnitRequestPreHandlerProvider extends AbstractRequestPreHandleProvider {

    /**
     * The order matters: the auth provider runs first, so when it rejects a request the later
     * providers neither run nor write to the response. These instances are shared by all requests.
     */
    private static final List<AbstractRequestPreHandleProvider> providers = Arrays.asList(
            new DoraAuthRequestPreHandleProvider(),
            new OpenClawRequestPreHandleProvider(),
            new ConversationRequestPreHandleProvider()
    );

    @Override
    public boolean accept(HttpServletRequest httpServletRequest) {
        return providers.stream().anyMatch(provider -> provider.accept(httpServletRequest));
    }

    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        for (AbstractRequestPreHandleProvider provider : providers) {
            if (provider.accept(httpServletRequest)) {
                boolean filtered = provider.preHandle(httpServletRequest, httpServletResponse);
                // Short-circuits on the first rejection; a request that no provider accepts falls
                // through to the return of true below.
                if (!filtered) {
                    return false;
                }
            }
        }
        return true;
    }
}
