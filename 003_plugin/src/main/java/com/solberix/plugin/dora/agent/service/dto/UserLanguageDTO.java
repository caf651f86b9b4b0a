package com.solberix.plugin.dora.agent.service.dto;

import lombok.Builder;
import lombok.Data;

/**
 * 用户语言设置数据传输对象
 */
@Data
@Builder
public class UserLanguageDTO {
    /**
     * 用户语言设置，如 zh_CN, en_US 等
     */
    private String language;
    
    /**
     * 用户信息
     */
    private PassportDTO passport;
}
