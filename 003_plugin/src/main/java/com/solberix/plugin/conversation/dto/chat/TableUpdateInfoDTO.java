/*
 * Holds a table id and engine type, plus an update time and an updated flag that may both be null.
 */
package com.solberix.plugin.conversation.dto.chat;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class TableUpdateInfoDTO {
    private String tableId;

    private String engineType;
    @Nullable
    private Long updateTime;

    @Nullable
    private Boolean hasUpdated;
}
