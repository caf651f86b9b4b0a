/*
 * Lombok data holder whose all-args constructor takes queryId first, then query.
 */
package com.solberix.plugin.conversation.dto.session;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 会话中的一次问答：查询 id 和问句
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SessionQueryDTO {
    private String queryId;

    private String query;
}
