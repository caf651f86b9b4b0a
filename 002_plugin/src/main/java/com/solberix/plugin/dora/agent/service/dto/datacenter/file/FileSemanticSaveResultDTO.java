/*
 * Lombok supplies accessors, a builder and constructors; success is a boxed Boolean, so an unset
 * result reads null rather than false.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of saving file semantic info.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileSemanticSaveResultDTO {

    private Boolean success;
    private Integer savedCount;
    private String messageKey;
    private String message;
}
