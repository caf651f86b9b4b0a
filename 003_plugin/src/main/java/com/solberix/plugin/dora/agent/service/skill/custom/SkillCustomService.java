package com.solberix.plugin.dora.agent.service.skill.custom;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.dora.agent.service.dto.AvailableSkillDTO;

import java.util.List;

/**
 * 自定义技能（上传/删除等）服务。
 */
public interface SkillCustomService {

    /**
     * 列出当前创建者可见的自定义技能。
     *
     * @param creatorId 创建者标识
     * @return 技能列表
     */
    List<AvailableSkillDTO> list(String creatorId);

    /**
     * 通过 zip 上传新增自定义技能。
     */
    JSONObject upload(String creatorId, boolean isCommon, byte[] zipBytes, String zipFilename, JSONObject options);

    /**
     * 通过 zip URL 创建自定义技能。
     */
    JSONObject importFromUrl(String creatorId, boolean isCommon, String url, JSONObject options);

    /**
     * 生成指定技能目录的文件树。
     *
     * @param skillId 技能标识
     * @return 文件树 data
     */
    JSONObject getFileTree(String skillId);

    /**
     * 读取指定技能目录下的某个文件内容。
     *
     * @param skillId  技能标识
     * @param filePath 相对于技能目录的相对路径
     * @return 原始字节
     */
    byte[] readFile(String skillId, String filePath);

    /**
     * 切换自定义技能的启用/禁用状态。
     *
     * @param skillId 技能标识
     * @param enabled true=启用 false=禁用
     * @return 结果
     */
    JSONObject setEnabled(String skillId, boolean enabled);

    /**
     * 下载指定技能。
     *
     * @param skillId 技能标识
     * @return 文件字节
     */
    byte[] download(String skillId);

    /**
     * 删除指定技能。
     */
    void delete(String skillId);

    /**
     * 生成下载文件名。
     */
    String resolveDownloadFilename(String skillId);
}
