package com.solberix.plugin.dora.im.service.support;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks and decrypts WeCom callback messages as the WeCom callback protocol defines them: the
 * signature is the SHA-1 of token, timestamp, nonce and the encrypted text sorted and joined; the
 * text is AES-256-CBC with the Base64-decoded EncodingAESKey as key and its first 16 bytes as IV,
 * padded to 32-byte blocks, and holds 16 random bytes, a 4-byte big-endian length, the message
 * and the receiver id.
 */
public class WecomUseridResolverCrypto {

    private static final int BLOCK_SIZE = 32;

    private final String token;
    private final byte[] aesKey;
    private final String receiveId;

    /**
     * @param token          callback token
     * @param encodingAesKey the 43-character EncodingAESKey
     * @param receiveId      expected receiver id; blank skips the check
     */
    public WecomUseridResolverCrypto(String token, String encodingAesKey, String receiveId) {
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new IllegalArgumentException("invalid wecom EncodingAESKey");
        }
        this.token = token == null ? "" : token;
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.receiveId = receiveId;
    }

    /**
     * Verifies the callback URL check and returns the decrypted echostr that WeCom expects back.
     *
     * @throws IllegalArgumentException when the signature or the receiver id does not match
     */
    public String verifyURL(String msgSignature, String timestamp, String nonce, String echoStr) {
        String signature = signature(timestamp, nonce, echoStr);
        if (!MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
                String.valueOf(msgSignature).getBytes(StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException("wecom callback signature mismatch");
        }
        return decrypt(echoStr);
    }

    private String signature(String timestamp, String nonce, String encrypted) {
        String[] parts = {token, String.valueOf(timestamp), String.valueOf(nonce), String.valueOf(encrypted)};
        Arrays.sort(parts);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(String.join("", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("wecom signature failed", e);
        }
    }

    private String decrypt(String encrypted) {
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
            plain = cipher.doFinal(Base64.getDecoder().decode(encrypted));
        } catch (Exception e) {
            throw new IllegalArgumentException("wecom echostr decrypt failed", e);
        }
        int pad = plain[plain.length - 1] & 0xff;
        if (pad < 1 || pad > BLOCK_SIZE) {
            pad = 0;
        }
        byte[] content = Arrays.copyOfRange(plain, 0, plain.length - pad);
        if (content.length < 20) {
            throw new IllegalArgumentException("wecom echostr too short");
        }
        int length = ((content[16] & 0xff) << 24) | ((content[17] & 0xff) << 16)
                | ((content[18] & 0xff) << 8) | (content[19] & 0xff);
        if (length < 0 || 20 + length > content.length) {
            throw new IllegalArgumentException("wecom echostr length invalid");
        }
        String message = new String(content, 20, length, StandardCharsets.UTF_8);
        String fromReceiveId = new String(content, 20 + length, content.length - 20 - length, StandardCharsets.UTF_8);
        if (receiveId != null && !receiveId.isEmpty() && !receiveId.equals(fromReceiveId)) {
            throw new IllegalArgumentException("wecom receive id mismatch");
        }
        return message;
    }
}
