/*
 * Holds one enum value of a file field together with the business terms attached to that value.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileSemanticEnumValueDTO {
    private String value;
    private String businessTerms;
}
