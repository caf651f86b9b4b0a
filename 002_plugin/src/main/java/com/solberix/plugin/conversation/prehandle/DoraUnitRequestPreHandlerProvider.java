/*
 * Combines four request pre-handlers into one. accept is true when any of them accepts the
 * request. preHandle runs, in list order, each one that accepts it, and stops at the first that
 * returns false.
 */
package com.solberix.plugin.conversation.prehandle;

import com.solberix.plugin.dora.auth.controller.DoraAuthRequestPreHandleProvider;
import com.solberix.plugin.dora.controller.OpenClawRequestPreHandleProvider;
import com.fr.decision.fun.impl.AbstractRequestPreHandleProvider;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DoraUnitRequestPreHandlerProvider extends AbstractRequestPreHandleProvider {
    /**
     * List order is run order. The cluster redirect handler comes first, so a request it forwards,
     * for which it returns false, never reaches the handlers after it.
     */
    private static final List<AbstractRequestPreHandleProvider> providers = Arrays.asList(
            new McpClusterRequestPreHandleProvider(),
            new DoraAuthRequestPreHandleProvider(),
            new OpenClawRequestPreHandleProvider(),
            new ConversationRequestPreHandleProvider()
    );

    @Override
    public boolean accept(HttpServletRequest httpServletRequest) {
        // Any single match is enough for the combined provider to take the request.
        return providers.stream().anyMatch(provider -> provider.accept(httpServletRequest));
    }

    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        for (AbstractRequestPreHandleProvider provider : providers) {
            //只有满足的provider在进行预处理
            if (provider.accept(httpServletRequest)) {
                boolean filtered = provider.preHandle(httpServletRequest, httpServletResponse);
                if (!filtered) {
                    // A false result ends the chain and is passed up, so later matching providers
                    // are skipped.
                    return false;
                }
            }
        }
        // Reached when no matching provider stopped the request, including when none matched.
        return true;
    }
}
