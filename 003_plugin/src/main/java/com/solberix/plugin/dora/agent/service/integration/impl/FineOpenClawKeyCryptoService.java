/*
 * Generates new OpenClaw keys, turns a plain key into a keyed HMAC-SHA256 digest for storage and
 * lookup, and builds a short masked preview. The HMAC secret is resolved once in the constructor,
 * from a system property, then an environment variable, then a built-in fallback. It is then
 * shared by every digest call. The same key therefore maps to the same digest only while that
 * secret stays unchanged.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.service.integration.OpenClawKeyCryptoService;
import com.fr.log.FineLoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OpenClaw Key 加解密服务实现。
 *
 * <p>使用 HMAC-SHA256 生成可重复比较的摘要，保证同一明文始终生成同一摘要；
 * 数据库和缓存仅保存摘要，不保存明文 key。
 */
@AutoBind
public class FineOpenClawKeyCryptoService implements OpenClawKeyCryptoService {
    private static final String KEY_PREFIX = "sk-";
    private static final char[] BASE62_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final String DEFAULT_SECRET = "fine-dora-openclaw-key-secret";
    private static final String SECRET_PROPERTY = "fine.dora.openclaw.key.secret";
    private static final String SECRET_ENV = "FINE_DORA_OPENCLAW_KEY_SECRET";
    /**
     * Number of random characters after the prefix; a generated key is always 3 + 32 = 35
     * characters long.
     */
    private static final int RANDOM_KEY_BODY_LENGTH = 32;
    /**
     * Fed into the HMAC ahead of the key, so a digest made for this purpose differs from one made
     * for the same key under any other purpose string.
     */
    private static final String STORAGE_DIGEST_PURPOSE = "openclaw-key-storage";

    private final SecureRandom secureRandom = new SecureRandom();
    private final byte[] secretBytes;

    /**
     * 初始化加解密服务。
     */
    public FineOpenClawKeyCryptoService() {
        // A blank property counts as unset, so the environment variable is tried next.
        String secret = System.getProperty(SECRET_PROPERTY);
        if (secret == null || secret.trim().isEmpty()) {
            secret = System.getenv(SECRET_ENV);
        }
        if (secret == null || secret.trim().isEmpty()) {
            FineLoggerFactory.getLogger().info("OpenClaw key crypto secret not configured, fallback secret is used");
            secret = DEFAULT_SECRET;
        }
        // The bytes are fixed for the life of the instance; starting with a different secret
        // changes every digest, and stored digests then no longer match their keys.
        this.secretBytes = secret.getBytes(StandardCharsets.UTF_8);
    }

    /** {@inheritDoc} */
    @Override
    public String generatePlainKey() {
        StringBuilder keyBuilder = new StringBuilder(KEY_PREFIX.length() + RANDOM_KEY_BODY_LENGTH);
        keyBuilder.append(KEY_PREFIX);
        for (int index = 0; index < RANDOM_KEY_BODY_LENGTH; index++) {
            // Each character is an independent uniform index in 0..61 into the 62-symbol alphabet.
            keyBuilder.append(BASE62_ALPHABET[secureRandom.nextInt(BASE62_ALPHABET.length)]);
        }
        return keyBuilder.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String encrypt(String plainKey) {
        return digestWithPurpose(plainKey, STORAGE_DIGEST_PURPOSE, "Encrypt openclaw key failed");
    }

    /** 使用指定用途计算不可逆摘要。 */
    private String digestWithPurpose(String plainKey, String purpose, String errorMessage) {
        // A null key yields a null digest instead of an exception.
        if (plainKey == null) {
            return null;
        }
        try {
            // A new Mac is created per call, so concurrent calls do not share mutable Mac state.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretBytes, "HmacSHA256"));
            // The MAC input is purpose bytes, then ':', then the key bytes, e.g.
            // "openclaw-key-storage:sk-...".
            mac.update(purpose.getBytes(StandardCharsets.UTF_8));
            mac.update((byte) ':');
            byte[] digest = mac.doFinal(plainKey.getBytes(StandardCharsets.UTF_8));
            // A 32-byte HMAC-SHA256 result becomes 43 URL-safe Base64 characters with no padding.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(errorMessage, e);
            // Any failure is logged, then rethrown unchecked, so callers never receive a partial
            // digest.
            throw new RuntimeException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String mask(String plainKey) {
        // Null or short keys show no characters at all. A 35-character key keeps its first 4 and
        // last 4 characters, e.g. "sk-A****wxyz".
        if (plainKey == null || plainKey.length() <= 8) {
            return "****";
        }
        return plainKey.substring(0, 4) + "****" + plainKey.substring(plainKey.length() - 4);
    }

}
