package com.solberix.plugin.dora.agent.service.integration.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.log.FineLoggerFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * FR token 加解密服务。
 *
 * <p>FR 登录得到的 token 需要在刷新和代理请求时还原，因此使用可逆的 AES-GCM 加密后入库；
 * 密钥由配置的密文经 SHA-256 派生。
 */
@AutoBind
public class FineFRTokenCryptoService {
    private static final String DEFAULT_SECRET = "fine-dora-fr-token-secret";
    private static final String SECRET_PROPERTY = "fine.dora.fr.token.secret";
    private static final String SECRET_ENV = "FINE_DORA_FR_TOKEN_SECRET";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom secureRandom = new SecureRandom();
    private final SecretKeySpec keySpec;

    public FineFRTokenCryptoService() {
        // The system property wins over the environment variable, and a blank value counts as
        // unset. Changing the secret makes every stored token undecryptable.
        String secret = System.getProperty(SECRET_PROPERTY);
        if (secret == null || secret.trim().isEmpty()) {
            secret = System.getenv(SECRET_ENV);
        }
        if (secret == null || secret.trim().isEmpty()) {
            FineLoggerFactory.getLogger().info("FR token crypto secret not configured, fallback secret is used");
            secret = DEFAULT_SECRET;
        }
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            this.keySpec = new SecretKeySpec(key, "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null token gives null. The result is URL-safe Base64 of a random IV followed by the
     * ciphertext, so the same token encrypts differently each time.
     */
    public String encrypt(String plainToken) {
        if (plainToken == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            secureRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainToken.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Encrypt FR token failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null value gives null. A value that was not produced by {@link #encrypt} with the current
     * secret throws.
     */
    public String decrypt(String encryptedToken) {
        if (encryptedToken == null) {
            return null;
        }
        try {
            byte[] in = Base64.getUrlDecoder().decode(encryptedToken);
            if (in.length <= IV_LENGTH) {
                throw new IllegalArgumentException("encrypted token too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Decrypt FR token failed", e);
            throw new RuntimeException(e);
        }
    }
}
