package com.solberix.plugin.dora.agent.service.skill.custom;

import com.alibaba.fastjson2.JSONObject;

/**
 * Skill 暂存服务。
 */
public interface SkillStagingService {

    /**
     * 列出待保存 SKILL。
     *
     * @param sessionId 会话ID
     * @return JSON 列表
     */
    JSONObject listForSession(String sessionId);

    /**
     * 获取暂存 SKILL 的文件树。
     *
     * @param stagingId 暂存ID
     * @return JSON 文件树
     */
    JSONObject getFileTree(String stagingId);

    /**
     * 读取暂存目录中的文件内容。
     *
     * @param stagingId    暂存ID
     * @param filePath  相对于暂存目录的文件路径
     * @return 文件字节内容
     */
    byte[] readFile(String stagingId, String filePath);

    /**
     * 将暂存 SKILL 保存至自定义技能库。
     *
     * @param stagingId       暂存ID
     * @param requestVo    请求参数
     * @return 保存结果
     */
    JSONObject saveAs(String stagingId, JSONObject requestVo);

    /**
     * 下载暂存 SKILL。
     *
     * @param stagingId 暂存ID
     * @return 字节内容
     */
    byte[] download(String stagingId);

    /**
     * 删除暂存 SKILL。
     *
     * @param stagingId 暂存ID
     */
    void delete(String stagingId);

    /**
     * 获取下载文件名。
     *
     * @param stagingId 暂存ID
     * @return 下载文件名
     */
    String resolveDownloadFilename(String stagingId);
}
