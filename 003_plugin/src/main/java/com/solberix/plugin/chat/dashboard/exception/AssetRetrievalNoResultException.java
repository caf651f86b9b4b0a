package com.solberix.plugin.chat.dashboard.exception;

/**
 * @description: 资产检索 无结果异常
 */
public class AssetRetrievalNoResultException extends RuntimeException{
}
