package com.solberix.plugin.dora.auth.service.dto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 通用分页结果。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DoraPageResponseDTO<T> {
    private List<T> items;
    /**
     * Counts every match, not just the current page.
     */
    private long total;
}
