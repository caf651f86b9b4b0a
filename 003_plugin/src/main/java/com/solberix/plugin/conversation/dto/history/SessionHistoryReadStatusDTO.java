/*
 * Builds the read-status response for session history. fromBeans turns each read-status record
 * bean, in input order, into a nested info object holding the session, the last query, that
 * query's status as a string, the read flag, the user and the update time.
 */
package com.solberix.plugin.conversation.dto.history;

import com.solberix.plugin.conversation.bean.history.SessionHistoryReadStatusRecordBean;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SessionHistoryReadStatusDTO {
    private List<SessionHistoryReadStatusInfoDTO> readStatusList;

    /**
     * An empty input gives an empty list, and a null input throws NullPointerException at
     * stream().
     */
    public static SessionHistoryReadStatusDTO fromBeans(List<SessionHistoryReadStatusRecordBean> readStatusRecordBeans) {
        List<SessionHistoryReadStatusInfoDTO> readStatusInfoDTOS = readStatusRecordBeans.stream()
                .map(SessionHistoryReadStatusDTO::convertToInfoDTO)
                .collect(Collectors.toList());
        return new SessionHistoryReadStatusDTO(readStatusInfoDTOS);
    }

    private static SessionHistoryReadStatusInfoDTO convertToInfoDTO(SessionHistoryReadStatusRecordBean bean) {
        SessionHistoryReadStatusInfoDTO readStatusInfoDTO = new SessionHistoryReadStatusInfoDTO();
        readStatusInfoDTO.setSessionId(bean.getSessionId());
        readStatusInfoDTO.setLastQueryId(bean.getLastQueryId());
        // The status is stored as the string returned by name(), so getLastQueryStatus() must not
        // return null here.
        readStatusInfoDTO.setLastQueryStatus(bean.getLastQueryStatus().name());
        readStatusInfoDTO.setRead(bean.isRead());
        readStatusInfoDTO.setUserId(bean.getUserId());
        readStatusInfoDTO.setUpdateTime(bean.getUpdateTime());
        return readStatusInfoDTO;
    }

    // 会话历史已读状态信息
    @Data
    private static class SessionHistoryReadStatusInfoDTO {
        private String sessionId;
        private String lastQueryId;
        private String lastQueryStatus;
        /**
         * Lombok gives the boolean field isRead the setter setRead, which convertToInfoDTO uses.
         */
        private boolean isRead;
        private String userId;
        private Long updateTime;

        public SessionHistoryReadStatusInfoDTO() {
        }
    }
}
