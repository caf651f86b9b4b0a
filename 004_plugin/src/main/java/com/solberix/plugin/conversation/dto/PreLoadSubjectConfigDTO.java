/*
 * Groups a subject's field preload settings with the last update time, the load and update outcome
 * flags, and an error message.
 */
package com.solberix.plugin.conversation.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreLoadSubjectConfigDTO {
    /**
     * Only the no-arg constructor keeps this empty default, because the all-args constructor may
     * set null.
     */
    @Nullable
    private List<PreLoadFieldConfigDTO> fieldsPreloadConfig = new ArrayList<PreLoadFieldConfigDTO>();
    private long lastUpdateTime;
    private boolean loaded;
    private boolean updateSuccess;
    private String errorMessage;
}
