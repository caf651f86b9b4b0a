/*
 * Lombok gives this page holder accessors, a builder and both constructors; list and total stay
 * null unless set.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * One page of file semantic info items.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileSemanticInfoPageDTO {

    private List<FileSemanticInfoItemDTO> list;
    private Integer total;
}
