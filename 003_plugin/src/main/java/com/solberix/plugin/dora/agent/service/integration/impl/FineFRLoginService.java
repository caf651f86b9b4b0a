/*
 * Exchanges a user name and password for a token by POSTing JSON to the login endpoint under a
 * stored connection's base URL, then saves the result as a per-user binding. loginAndBind
 * validates its inputs, loads the connection, delegates the HTTP exchange to callFrLogin, passes
 * the token through FineFRTokenCryptoService.encrypt and upserts one binding per Dora user and
 * connection pair with an expiry time. The credentials are only passed as arguments and written
 * into the request body. The binding keeps the user name, the encrypted token and the expiry.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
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
 * FR 登录服务：拿用户名/密码 → 调用 FR REST API login 端点 → 解析 token + validity → 加密存储。
 *
 * <p><b>注意</b>：username + password 只在本次请求内存中存在，不入库。
 * 数据库只保存加密后的 token，token 本身也不以明文入库。
 *
 */
@AutoBind
public class FineFRLoginService {

    /** token 默认 TTL（毫秒），FR 未返回 validity 时使用。 */
    private static final long DEFAULT_TTL_MILLIS = 30L * 60L * 1000L;
    /**
     * Exceeding either timeout throws inside callFrLogin, which loginAndBind turns into the
     * generic "FR login failed" error.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    private final FRConnectionRepo connRepo = ConversationContext.getBean(FRConnectionRepo.class);
    private final FRUserBindingRepo bindingRepo = ConversationContext.getBean(FRUserBindingRepo.class);
    private final FineFRTokenCryptoService crypto = ConversationContext.getBean(FineFRTokenCryptoService.class);

    /**
     * 执行登录并绑定。登录成功后 token 加密入库，username+password 不落盘。
     *
     * @param doraUserId dora 用户 id
     * @param frConnId   FR 连接 id
     * @param frUsername 本次使用的 FR 用户名（仅作 fr_user 记录）
     * @param password   本次使用的 FR 密码（仅内存，不入库）
     * @return 持久化后的 binding 实体
     */
    public FRUserBindingEntity loginAndBind(String doraUserId, String frConnId, String frUsername, String password) {
        // All four arguments must be non-blank; whitespace-only strings are rejected too.
        if (StringUtils.isBlank(doraUserId)) {
            throw new IllegalArgumentException("doraUserId required");
        }
        if (StringUtils.isBlank(frConnId)) {
            throw new IllegalArgumentException("frConnId required");
        }
        if (StringUtils.isBlank(frUsername)) {
            throw new IllegalArgumentException("frUsername required");
        }
        if (StringUtils.isBlank(password)) {
            throw new IllegalArgumentException("password required");
        }

        FRConnectionEntity conn = connRepo.findById(frConnId)
                .orElseThrow(() -> new IllegalArgumentException("fr connection not found: " + frConnId));

        LoginResult result;
        try {
            result = callFrLogin(conn.getBaseUrl(), frUsername, password);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FRLogin] FR login failed for user={} conn={}", frUsername, frConnId, e);
            throw new RuntimeException("FR login failed");
        }

        // A response without accessToken leaves the token null, and it is rejected here before
        // anything is stored.
        if (result == null || StringUtils.isBlank(result.token)) {
            throw new RuntimeException("FR login returned empty token");
        }

        // 加密 token
        String encrypted = crypto.encrypt(result.token);
        // validity is read as seconds and multiplied as a long so large values cannot overflow
        // int. For example, 3600 gives 3,600,000 ms; zero, negative or absent falls back to 30
        // minutes.
        long ttlMs = result.validitySeconds > 0 ? result.validitySeconds * 1000L : DEFAULT_TTL_MILLIS;

        // upsert binding（同 doraUser+conn 覆盖，保证最新 token 生效）
        FRUserBindingEntity binding = bindingRepo.findByUserAndConn(doraUserId, frConnId)
                .orElseGet(() -> {
                    // A new random id is assigned only when no binding exists for this user and
                    // connection; an existing binding keeps its id and has its fields overwritten.
                    FRUserBindingEntity fresh = new FRUserBindingEntity();
                    fresh.setId(UUID.randomUUID().toString());
                    return fresh;
                });
        binding.setDoraUserId(doraUserId);
        binding.setFrConnId(frConnId);
        binding.setFrUsername(frUsername);
        binding.setEncryptedToken(encrypted);
        // Expiry is absolute wall-clock milliseconds, so a login at time T with validity 3600
        // stores T + 3,600,000.
        binding.setExpiresAt(System.currentTimeMillis() + ttlMs);
        bindingRepo.upsert(binding);

        FineLoggerFactory.getLogger().info("[FRLogin] bound dora user={} to FR conn={} fr_user={}", doraUserId, frConnId, frUsername);
        return binding;
    }

    /**
     * 调用 FR REST API 登录端点。
     * POST {baseUrl}/login  body: {"username":..,"password":..}
     * 响应: { "data": { "accessToken": "...", "validity": ... } }
     */
    LoginResult callFrLogin(String baseUrl, String username, String password) throws Exception {
        // 规范化 baseUrl -> login endpoint
        String endpoint = baseUrl;
        if (!endpoint.endsWith("/")) endpoint = endpoint + "/";
        endpoint = endpoint + "login";

        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // Must be set before getOutputStream is called, because HttpURLConnection only accepts
            // a request body when output is enabled.
            conn.setDoOutput(true);

            String body = new JSONObject()
                    .fluentPut("username", username)
                    .fluentPut("password", password)
                    .toJSONString(new JSONWriter.Feature[0]);
            // Closing the stream finishes the body before getResponseCode sends the request and
            // reads the status.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            int status = conn.getResponseCode();
            // Error statuses deliver their body on the error stream, which is read so the server's
            // message can go into the exception text.
            InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            if (status >= 400) {
                throw new RuntimeException("FR login HTTP " + status + ": " + sb);
            }

            // The expected shape is an object whose data object holds accessToken and an optional
            // validity. A missing data field is an error here, while a missing token is left for
            // loginAndBind to reject.
            JSONObject resp = JSONObject.parseObject(sb.toString());
            JSONObject data = resp.getJSONObject("data");
            if (data == null) {
                throw new RuntimeException("FR login response missing data field");
            }
            LoginResult r = new LoginResult();
            r.token = data.getString("accessToken");
            Integer validity = data.getInteger("validity");
            r.validitySeconds = validity != null ? validity : 0;
            return r;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Holds the parsed login response: token may be null, and validitySeconds is 0 when validity
     * was absent.
     */
    static class LoginResult {
        String token;
        int validitySeconds;
    }
}
