/*
 * States of quoting earlier rounds: normal, unsupported, or past the round limit.
 */
package com.solberix.plugin.conversation.type;

public enum QuotedStatusType {
    NORMAL,            //正常继承中
    UNSUPPORTED,        //不支持
    EXCEED_MAX_ROUNDS,    //超过了支持最大的引用轮数
}
