package com.solberix.plugin.dora.agent.service.skill.fr;

import lombok.Data;

/**
 * FR 服务接口的统一返回结构：success 标记、错误信息与数据。
 */
@Data
public class ApiResponse<T> {
    private boolean success;
    private String message;
    private T data;
}
