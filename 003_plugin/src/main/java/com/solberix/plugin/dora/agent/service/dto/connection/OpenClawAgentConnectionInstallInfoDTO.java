/*
 * Plain Lombok data holder with a builder and no-arg and all-args constructors; both fields stay
 * null unless set.
 */
package com.solberix.plugin.dora.agent.service.dto.connection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * skill.zip下载地址和安装提示
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenClawAgentConnectionInstallInfoDTO {

    private String skillZipUrl;

    private String installPrompt;


}
