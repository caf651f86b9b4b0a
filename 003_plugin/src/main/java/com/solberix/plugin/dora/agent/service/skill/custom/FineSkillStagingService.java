/*
 * Mirrors the custom-skill client for skills parked under the staging prefix, reusing its call,
 * callJson and encode, so status handling, the mapping to CustomSkillAiException and "data"
 * unwrapping are the same. Staging ids go through stagingPath, which rejects blank ids and trims
 * and URL-encodes the rest.
 */
package com.solberix.plugin.dora.agent.service.skill.custom;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.AutoBind;

/**
 * 暂存 SKILL：智能体在会话里生成、尚未存入自定义技能库的技能，放在 FineAI 服务上。
 * The controller passes the session id to listForSession and a staging id to the other calls;
 * saveAs moves the staged skill into the custom skill library of body.creatorId.
 */
@AutoBind
public class FineSkillStagingService implements SkillStagingService {

    private static final String STAGING_PATH = "/api/skills/staging";

    @Override
    public JSONObject listForSession(String sessionId) {
        // The session id is not checked; null is sent as an empty value, "?sessionId=".
        return FineSkillCustomService.callJson("GET", STAGING_PATH + "?sessionId=" + FineSkillCustomService.encode(sessionId), null);
    }

    @Override
    public JSONObject getFileTree(String stagingId) {
        return FineSkillCustomService.callJson("GET", stagingPath(stagingId) + "/tree", null);
    }

    @Override
    public byte[] readFile(String stagingId, String filePath) {
        return FineSkillCustomService.call("GET", stagingPath(stagingId) + "/file?path=" + FineSkillCustomService.encode(filePath), null);
    }

    @Override
    public JSONObject saveAs(String stagingId, JSONObject requestVo) {
        // The body starts from requestVo's fields, and only creatorId is replaced by its
        // normalized form before posting.
        JSONObject body = new JSONObject(requestVo);
        body.put("creatorId", CustomSkillCreatorIdUtil.normalizeForAi(requestVo.getString("creatorId")));
        return FineSkillCustomService.callJson("POST", stagingPath(stagingId) + "/save", body);
    }

    @Override
    public byte[] download(String stagingId) {
        return FineSkillCustomService.call("GET", stagingPath(stagingId) + "/download", null);
    }

    @Override
    public void delete(String stagingId) {
        FineSkillCustomService.call("DELETE", stagingPath(stagingId), null);
    }

    @Override
    public String resolveDownloadFilename(String stagingId) {
        // As for custom skills, the download name is the staged skill's name plus ".zip", read by
        // one more GET.
        return FineSkillCustomService.callJson("GET", stagingPath(stagingId), null).getString("name") + ".zip";
    }

    private static String stagingPath(String stagingId) {
        // Same rule as skillPath: a blank or whitespace-only id fails before any request.
        if (stagingId == null || stagingId.trim().isEmpty()) {
            throw new IllegalArgumentException("staging id cannot be empty");
        }
        return STAGING_PATH + "/" + FineSkillCustomService.encode(stagingId.trim());
    }
}
