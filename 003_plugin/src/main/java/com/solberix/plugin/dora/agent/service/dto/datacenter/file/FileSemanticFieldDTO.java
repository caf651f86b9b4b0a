/*
 * Describes one field of a file sheet by id, name, alias and type, together with the enum values
 * nested beneath it.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileSemanticFieldDTO {
    private String fieldId;
    private String fieldName;
    private String fieldAlias;
    private String fieldType;
    /**
     * Stays null unless set, because neither the builder nor the no-argument constructor fills it.
     */
    private List<FileSemanticEnumValueDTO> enumValues;
}
