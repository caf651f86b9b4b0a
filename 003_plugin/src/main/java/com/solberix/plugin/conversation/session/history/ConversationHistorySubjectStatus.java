package com.solberix.plugin.conversation.session.history;

/**
 * 对话记录中的数据集状态
 *
 */
public enum ConversationHistorySubjectStatus {
    //--数据集状态---------------------
    //正常
    NORMAL,
    //没有权限
    AUTHORITY_ABSENT,
    //数据集已被删除
    DELETED,
    //未知错误
    UNKNOWN_ERROR;
}
