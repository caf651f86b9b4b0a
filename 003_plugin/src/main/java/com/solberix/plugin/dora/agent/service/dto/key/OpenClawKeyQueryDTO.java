/*
 * Paging, keyword and sort inputs for listing keys; every field is boxed, so each may arrive null.
 */
package com.solberix.plugin.dora.agent.service.dto.key;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OpenClaw key 分页查询参数。page 从 1 开始；sortField / sortOrder 由服务端规范化。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenClawKeyQueryDTO {

    private Integer page;

    private Integer pageSize;

    private String keyword;

    private String sortField;

    private String sortOrder;
}
