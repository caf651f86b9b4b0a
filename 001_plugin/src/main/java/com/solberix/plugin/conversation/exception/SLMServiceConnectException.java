/*
 * Unchecked exception with a fixed message reporting that connecting to the SLM service failed.
 */
package com.solberix.plugin.conversation.exception;

/**
 * slm服务链接失败异常
 *
 * 
 */
public class SLMServiceConnectException extends RuntimeException{
    public SLMServiceConnectException(){
        super("SLM service connect failed");
    }
}
