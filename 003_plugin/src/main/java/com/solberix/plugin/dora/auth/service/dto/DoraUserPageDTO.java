/*
 * Wraps one page of user results: the page number, the total count across all pages kept as a
 * long, and the users on this page.
 */
package com.solberix.plugin.dora.auth.service.dto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户分页结果。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoraUserPageDTO {
    private int page;
    private long total;
    private List<DoraUserDTO> items;
}
