/*
 * Unchecked exception for an asset retrieval that refuses to answer, with or without a message.
 */
package com.solberix.plugin.chat.dashboard.exception;

/**
 * @description: 资产检索 拒绝回答异常
 */
public class AssetRetrievalRefuseException extends RuntimeException{
    public AssetRetrievalRefuseException() {
        super();
    }

    public AssetRetrievalRefuseException(String message) {
        super(message);
    }
}
