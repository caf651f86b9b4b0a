/*
 * Holds one column of a file dataset; Lombok generates accessors, a builder, and no-arg and
 * all-args constructors.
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
public class FileDatasetColumnDTO {
    private String key;
    private String title;
    private Integer columnIndex;
    /**
     * As a Boolean wrapper, matched can be null as well as true or false.
     */
    private Boolean matched;
}
