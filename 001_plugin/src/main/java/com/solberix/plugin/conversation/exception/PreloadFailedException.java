/*
 * Unchecked exception with a fixed Chinese message reporting that preloading failed.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 预加载失败异常
 *
 */
public class PreloadFailedException extends RuntimeException{
    public PreloadFailedException(){
        super("预加载失败");
    }
}
