/*
 * Reports a batch bind as counts plus per-item lists: successes reuse the mapping DTO, and
 * failures use the nested FailItem.
 */
package com.solberix.plugin.dora.im.service.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImUserMappingBatchBindResultDTO {
    /**
     * Primitive, so an unset builder field yields 0.
     */
    private int successCount;
    private int failCount;
    private List<ImUserMappingDTO> successItems;
    private List<FailItem> failItems;

    /**
     * Names the identity and user name that failed, and why.
     */
    @Builder
    @Data
    public static class FailItem {
        private String externalIdentity;
        private String doraUserName;
        private String reason;
    }
}
