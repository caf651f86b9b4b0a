/*
 * Turns a platform user id and an FR connection id into the connection's base URL, a decrypted
 * bearer token and the bound FR user name. It reads the connection and the user binding from their
 * repositories on every call. Every failure is an FRApiException. Code -1 marks a blank input or
 * an unknown connection. Code 401 marks a missing binding or an expired token, and those are the
 * cases callers turn into a login prompt. The repositories and the crypto service are fetched from
 * ConversationContext once, when the instance is created.
 */
package com.solberix.plugin.dora.agent.service.skill.fr;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.entity.fr.FRConnectionEntity;
import com.solberix.plugin.dora.agent.entity.fr.FRUserBindingEntity;
import com.solberix.plugin.dora.agent.repository.FRConnectionRepo;
import com.solberix.plugin.dora.agent.repository.FRUserBindingRepo;
import com.solberix.plugin.dora.agent.service.integration.impl.FineFRTokenCryptoService;
import com.fr.third.org.apache.commons.lang3.StringUtils;

/**
 * MCP tool/runner 侧的 auth 统一入口。每次调用都从 DB 取最新 binding（不缓存）。
 *
 * <p>异常分类：
 * <ul>
 *   <li>{@link FRApiException} 401 → Tool 应构造 <code>{authenticated:false, need_login:true}</code>
 *       返回给 agent，让它询问用户凭据。</li>
 *   <li>其他异常 → Tool 应 rethrow（网络错 / 配置错 agent 无法自助恢复）。</li>
 * </ul>
 */
@AutoBind
public class FineFRAuthContext {

    /**
     * These beans are looked up at construction time, so ConversationContext must already be able
     * to supply them when this class is instantiated.
     */
    private final FRConnectionRepo connRepo = ConversationContext.getBean(FRConnectionRepo.class);
    private final FRUserBindingRepo bindingRepo = ConversationContext.getBean(FRUserBindingRepo.class);
    private final FineFRTokenCryptoService crypto = ConversationContext.getBean(FineFRTokenCryptoService.class);

    /**
     * 解析 (doraUserId, frConnId) → {baseUrl, bearerToken, frUsername}。
     * 每次调用都查 DB，token 不缓存。
     */
    public Resolved resolve(String doraUserId, String frConnId) {
        // Inputs are validated before any repository access, so a blank id never triggers a
        // lookup.
        if (StringUtils.isBlank(doraUserId)) {
            throw new FRApiException(-1, "BAD_CONTEXT", "doraUserId is blank — check AgentContext.getUserId()");
        }
        if (StringUtils.isBlank(frConnId)) {
            throw new FRApiException(-1, "BAD_CONFIG", "frConnectionId missing in SkillBean.skillCustomConfig.values");
        }
        // The connection is checked before the binding, so an unknown connection reports
        // CONN_NOT_FOUND even if the user also has no binding.
        FRConnectionEntity conn = connRepo.findById(frConnId).orElseThrow(() ->
                new FRApiException(-1, "CONN_NOT_FOUND", "FR connection not found: " + frConnId));
        // A missing binding uses 401 rather than -1, which puts it in the "user must log in"
        // category.
        FRUserBindingEntity binding = bindingRepo.findByUserAndConn(doraUserId, frConnId).orElseThrow(() ->
                new FRApiException(401, "NEED_FR_LOGIN",
                        "no FR binding for user=" + doraUserId + " conn=" + frConnId));
        // expiresAt is compared with epoch milliseconds, and a null expiry skips the check. For
        // example, if expiresAt is one millisecond before the current time, the call throws
        // TOKEN_EXPIRED.
        if (binding.getExpiresAt() != null && binding.getExpiresAt() < System.currentTimeMillis()) {
            throw new FRApiException(401, "TOKEN_EXPIRED",
                    "FR token expired — refresh schedule should have caught this; check schedule logs");
        }
        // The token is stored encrypted and decrypted on each call. Only the plain result travels
        // in Resolved.
        String plainToken = crypto.decrypt(binding.getEncryptedToken());
        return new Resolved(conn.getBaseUrl(), plainToken, binding.getFrUsername());
    }

    /**
     * An immutable result holder with a package-private constructor, so only code in this package
     * can create one.
     */
    public static final class Resolved {
        public final String baseUrl;
        public final String bearerToken;
        public final String frUsername;

        Resolved(String baseUrl, String bearerToken, String frUsername) {
            this.baseUrl = baseUrl;
            this.bearerToken = bearerToken;
            this.frUsername = frUsername;
        }
    }
}
