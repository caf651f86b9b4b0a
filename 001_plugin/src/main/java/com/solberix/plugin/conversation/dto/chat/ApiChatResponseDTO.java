package com.solberix.plugin.conversation.dto.chat;

import com.solberix.plugin.conversation.data.bean.ChatResultData;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 开放接口返回的问答数据：问题id与各图表的（分页）数据
 */
@Data
@NoArgsConstructor
public class ApiChatResponseDTO {
    private String queryId;

    /**
     * One entry per chart, in chart order; a new DTO starts with an empty list to add to.
     */
    private List<ChatResultData> results = new ArrayList<>();
}
