package com.solberix.plugin.ai.base.im.wx.crypt;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.solberix.plugin.dora.im.service.support.WecomUseridResolverCrypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts WeCom robot callback messages in their JSON form. Checking the signature
 * and decrypting are those of WecomUseridResolverCrypto (the URL check and a message's "encrypt"
 * field are handled alike); replies are encrypted the same way, in reverse: 16 random bytes, the
 * 4-byte big-endian length, the message and the receiver id, padded to 32-byte blocks, AES-256-CBC,
 * Base64, and signed with the SHA-1 of token, timestamp, nonce and the encrypted text sorted.
 */
public class WXJsonMessageCrypt extends WecomUseridResolverCrypto {

    private static final int BLOCK_SIZE = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String token;
    private final byte[] aesKey;
    private final String receiveId;

    public WXJsonMessageCrypt(String token, String encodingAesKey, String receiveId) {
        super(token, encodingAesKey, receiveId);
        this.token = token == null ? "" : token;
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.receiveId = receiveId == null ? "" : receiveId;
    }

    /**
     * Checks the URL verification request and returns the decrypted echostr.
     */
    public String VerifyURL(String msgSignature, String timestamp, String nonce, String echoStr) {
        return verifyURL(msgSignature, timestamp, nonce, echoStr);
    }

    /**
     * Reads the "encrypt" field of the JSON body, checks its signature and returns the decrypted
     * message.
     */
    public String DecryptMsg(String msgSignature, String timestamp, String nonce, String body) {
        String encrypted = JSONObject.parseObject(body).getString("encrypt");
        return verifyURL(msgSignature, timestamp, nonce, encrypted);
    }

    /**
     * Encrypts a reply and returns the JSON WeCom expects:
     * {"encrypt":..., "msgsignature":..., "timestamp":..., "nonce":...}.
     */
    public String EncryptMsg(String replyMsg, String timestamp, String nonce) {
        String encrypted = encrypt(replyMsg);
        JSONObject reply = new JSONObject();
        reply.put("encrypt", encrypted);
        reply.put("msgsignature", signature(timestamp, nonce, encrypted));
        reply.put("timestamp", timestamp);
        reply.put("nonce", nonce);
        return reply.toJSONString(new JSONWriter.Feature[0]);
    }

    private String encrypt(String message) {
        byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        byte[] messageBytes = String.valueOf(message).getBytes(StandardCharsets.UTF_8);
        byte[] receiveIdBytes = receiveId.getBytes(StandardCharsets.UTF_8);
        int length = 16 + 4 + messageBytes.length + receiveIdBytes.length;
        int pad = BLOCK_SIZE - (length % BLOCK_SIZE);
        byte[] plain = new byte[length + pad];
        System.arraycopy(random, 0, plain, 0, 16);
        plain[16] = (byte) (messageBytes.length >>> 24);
        plain[17] = (byte) (messageBytes.length >>> 16);
        plain[18] = (byte) (messageBytes.length >>> 8);
        plain[19] = (byte) messageBytes.length;
        System.arraycopy(messageBytes, 0, plain, 20, messageBytes.length);
        System.arraycopy(receiveIdBytes, 0, plain, 20 + messageBytes.length, receiveIdBytes.length);
        Arrays.fill(plain, length, plain.length, (byte) pad);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
        } catch (Exception e) {
            throw new IllegalStateException("wecom message encrypt failed", e);
        }
    }

    private String signature(String timestamp, String nonce, String encrypted) {
        String[] parts = {token, String.valueOf(timestamp), String.valueOf(nonce), String.valueOf(encrypted)};
        Arrays.sort(parts);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("wecom signature failed", e);
        }
    }
}
