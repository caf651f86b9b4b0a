/*
 * Lombok data holder. favorite is primitive, so it reads false when never set.
 */
package com.solberix.plugin.conversation.dto.history;

import lombok.Data;

/**
 * 用户修改的会话信息：会话 id、标题和是否收藏
 */
@Data
public class SessionHistoryInfoDTO {
    private String sessionId;

    private String title;

    private boolean favorite;
}
