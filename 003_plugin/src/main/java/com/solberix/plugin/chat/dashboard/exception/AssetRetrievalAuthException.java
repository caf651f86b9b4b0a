package com.solberix.plugin.chat.dashboard.exception;

/**
 * @description: 资产检索 无权限异常
 */
public class AssetRetrievalAuthException extends RuntimeException{
}
