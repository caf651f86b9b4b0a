/*
 * Carries an uploaded skill's attachment ID, overwrite flag, creator and model settings held as a
 * free-form fastjson2 object.
 */
package com.solberix.plugin.dora.controller.request;

import com.alibaba.fastjson2.JSONObject;
import lombok.Data;

@Data
public class SkillUploadRequest {
    private String attachmentId;      // 元数据附件ID
    private boolean overwrite;        // 是否覆盖（默认false）
    private String creatorId;  // 创建人ID
    private JSONObject llmConfig ; // 模型配置
}
