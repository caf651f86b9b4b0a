package com.solberix.plugin.dora.agent.service.skill.fr;

import lombok.Data;

/**
 * FR 服务接口的统一返回结构：{"code":"OK","message":...,"data":...}。
 */
@Data
public class ApiResponse<T> {
    private String code;
    private String message;
    private T data;

    /**
     * A response without a code is taken as OK; any other code than "OK" is a failure.
     */
    public boolean isOk() {
        return code == null || "OK".equals(code);
    }
}
