/*
 * Builds the session history list response by turning each history record bean into a nested info
 * object. fromBeans does this by mapping convertToInfoDTO over the input list in order.
 */
package com.solberix.plugin.conversation.dto.history;

import com.solberix.plugin.conversation.bean.history.SessionHistoryItemRecordBean;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SessionHistoryItemsDTO {
    private List<SessionHistoryItemInfoDTO> sessionHistoryItemBeanList;

    /**
     * The output keeps the input's order and size, and an empty input gives an empty list. A null
     * input throws NullPointerException at stream().
     */
    public static SessionHistoryItemsDTO fromBeans(List<SessionHistoryItemRecordBean> sessionHistoryItemRecordBeans) {
        List<SessionHistoryItemInfoDTO> sessionHistoryItemInfoDTOS = sessionHistoryItemRecordBeans.stream()
                .map(SessionHistoryItemsDTO::convertToInfoDTO)
                .collect(Collectors.toList());
        return new SessionHistoryItemsDTO(sessionHistoryItemInfoDTOS);
    }

    /**
     * Copies the six record fields one to one, with no field transformed.
     */
    private static SessionHistoryItemInfoDTO convertToInfoDTO(SessionHistoryItemRecordBean bean) {
        SessionHistoryItemInfoDTO infoDTO = new SessionHistoryItemInfoDTO();
        infoDTO.setSessionId(bean.getSessionId());
        infoDTO.setUserId(bean.getUserId());
        infoDTO.setTitle(bean.getTitle());
        infoDTO.setFavorite(bean.isFavorite());
        infoDTO.setLastQueryId(bean.getLastQueryId());
        infoDTO.setUpdateTime(bean.getUpdateTime());
        return infoDTO;
    }

    // 会话历史条目信息
    @Data
    private static class SessionHistoryItemInfoDTO {
        private String sessionId;
        private String userId;
        private String title;
        /**
         * Lombok drops the is prefix for boolean fields, so the accessors are isFavorite() and
         * setFavorite(), which convertToInfoDTO calls.
         */
        private boolean isFavorite;
        private String lastQueryId;
        private long updateTime;

        public SessionHistoryItemInfoDTO() {
        }
    }
}
