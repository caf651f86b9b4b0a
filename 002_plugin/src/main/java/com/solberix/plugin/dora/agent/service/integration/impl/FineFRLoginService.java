/*
 * Logs a user into a configured report-server connection over HTTP with a username and password,
 * then stores the returned access token, encrypted, as that user's binding for the connection.
 * loginAndBind checks its arguments, loads the connection for its base URL, calls callFrLogin,
 * encrypts the token through FineFRTokenCryptoService, and upserts an FRUserBindingEntity. The
 * binding's expiry comes from the validity the server reports, or a thirty-minute default. An
 * existing binding for the same user and connection is reused with its id, and a new one gets a
 * random UUID. Failures in the HTTP call are logged and rethrown as a RuntimeException.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.entity.fr.FRConnectionEntity;
import com.solberix.plugin.dora.agent.entity.fr.FRUserBindingEntity;
import com.solberix.plugin.dora.agent.repository.FRConnectionRepo;
import com.solberix.plugin.dora.agent.repository.FRUserBindingRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 用 FR 账号密码登录，把返回的 token 加密后保存为用户绑定。
 */
@AutoBind
public class FineFRLoginService {

    /**
     * Binding lifetime used when the server reports no positive validity: 1,800,000 ms.
     */
    private static final long DEFAULT_TTL_MILLIS = 30L * 60 * 1000;
    /**
     * Both limits are in milliseconds and apply to each login request.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    private final FRConnectionRepo connRepo;
    private final FRUserBindingRepo bindingRepo;
    private final FineFRTokenCryptoService crypto;

    public FineFRLoginService() {
        this.connRepo = ConversationContext.getBean(FRConnectionRepo.class);
        this.bindingRepo = ConversationContext.getBean(FRUserBindingRepo.class);
        this.crypto = ConversationContext.getBean(FineFRTokenCryptoService.class);
    }

    /**
     * Every argument must be non-blank, and blank input throws IllegalArgumentException before any
     * network call. Returns the saved binding, holding the encrypted token and an absolute expiry.
     */
    public FRUserBindingEntity loginAndBind(String doraUserId, String frConnId,
                                            String frUsername, String password) {
        if (StringUtils.isBlank(doraUserId)) throw new IllegalArgumentException("doraUserId required");
        if (StringUtils.isBlank(frConnId)) throw new IllegalArgumentException("frConnId required");
        if (StringUtils.isBlank(frUsername)) throw new IllegalArgumentException("frUsername required");
        if (StringUtils.isBlank(password)) throw new IllegalArgumentException("password required");

        FRConnectionEntity conn = connRepo.findById(frConnId)
                .orElseThrow(() -> new IllegalArgumentException("fr connection not found: " + frConnId));

        LoginResult result;
        try {
            result = callFrLogin(conn.getBaseUrl(), frUsername, password);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FRLogin] FR login failed for user={} conn={} cause={}",
                    frUsername, frConnId, e.getMessage(), e);
            throw new RuntimeException("FR login failed: " + e.getMessage(), e);
        }
        // A reply whose data lacks accessToken gives a null token and stops here, so no binding is
        // stored.
        if (result == null || StringUtils.isBlank(result.token)) {
            throw new RuntimeException("FR login returned empty token");
        }

        String encrypted = crypto.encrypt(result.token);
        // Validity is read as seconds, and 1000L keeps the product in long arithmetic. For
        // example, validity 3600 gives 3,600,000 ms, while 0 or a missing value gives the default.
        long ttlMs = result.validitySeconds > 0
                ? result.validitySeconds * 1000L
                : DEFAULT_TTL_MILLIS;

        // Reusing the found binding keeps its id, so a repeat login refreshes the token and expiry
        // in place.
        FRUserBindingEntity binding = bindingRepo.findByUserAndConn(doraUserId, frConnId)
                .orElseGet(() -> {
                    FRUserBindingEntity fresh = new FRUserBindingEntity();
                    fresh.setId(UUID.randomUUID().toString());
                    return fresh;
                });
        binding.setDoraUserId(doraUserId);
        binding.setFrConnId(frConnId);
        binding.setFrUsername(frUsername);
        binding.setEncryptedToken(encrypted);
        // Expiry is stored as absolute epoch milliseconds, measured from the moment of binding.
        binding.setExpiresAt(System.currentTimeMillis() + ttlMs);
        bindingRepo.upsert(binding);

        FineLoggerFactory.getLogger().info("[FRLogin] bound dora user={} to FR conn={} fr_user={}",
                doraUserId, frConnId, frUsername);
        return binding;
    }

    LoginResult callFrLogin(String baseUrl, String username, String password) throws Exception {
        String endpoint = baseUrl;
        if (!endpoint.endsWith("/")) endpoint = endpoint + "/";
        endpoint = endpoint + "login";

        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);

            String body = new JSONObject()
                    .fluentPut("username", username)
                    .fluentPut("password", password)
                    .toJSONString();
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            int status = conn.getResponseCode();
            // For status 400 and above the error stream is read, so the server's error body can go
            // into the exception message.
            InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            if (status >= 400) {
                throw new RuntimeException("FR login HTTP " + status + ": " + sb);
            }

            // A response without a data object is rejected rather than treated as an empty token.
            JSONObject resp = JSONObject.parseObject(sb.toString());
            JSONObject data = resp.getJSONObject("data");
            if (data == null) {
                throw new RuntimeException("FR login response missing data field");
            }
            LoginResult loginResult = new LoginResult();
            loginResult.token = data.getString("accessToken");
            Integer validity = data.getInteger("validity");
            // A missing validity becomes 0, which loginAndBind treats as "use the default
            // lifetime".
            loginResult.validitySeconds = validity != null ? validity : 0;
            return loginResult;
        } finally {
            // Runs even when the call throws, so the connection is released on every path.
            conn.disconnect();
        }
    }

    /**
     * Plain holder for one login reply. A validitySeconds of 0 means the server gave no lifetime.
     */
    static class LoginResult {
        String token;
        int validitySeconds;
    }
}
