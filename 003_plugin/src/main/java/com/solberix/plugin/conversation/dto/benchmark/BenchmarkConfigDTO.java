/*
 * Lombok data holder. The two times are primitive longs, so they read 0 when unset, and queries
 * may be null.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import java.util.List;

import lombok.Data;

/**
 * 评测配置：名称、创建者、时间、问答模式和评测问句，以 JSON 文件保存
 */
@Data
public class BenchmarkConfigDTO {

    private String id;

    private String name;

    private String creatorId;

    private long createTime;

    private long updateTime;

    private String chatMode;

    private List<BenchmarkQueryDTO> queries;
}
