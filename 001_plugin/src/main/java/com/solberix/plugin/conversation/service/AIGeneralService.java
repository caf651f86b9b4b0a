package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.assistant.general.dto.GeneralDashboardDTO;
import com.solberix.plugin.assistant.general.dto.GeneralThinkingDTO;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Flow: a session is opened for a subject, thinking is streamed through the SseEmitter, and then
 * the dashboard is generated. A generated card is later revoked or accepted by its chat session
 * id. generalPreCheck rejects an analysis request that is unrelated to the chosen tables.
 */
public interface AIGeneralService {
    /**
     * 通过 SubjectId 开启一个会话
     *
     * @param subjectId : 主题Id
     * @param subjectEditSessionId  : 主题编辑会话id
     * @param userAuthority    : 提问用户
     * @return SessionDTO : 返回会话dto
     */
    SessionDTO openSessionBySubjectId(String subjectId, String subjectEditSessionId, UserAuthority userAuthority);

    /**
     * 获取思路
     *
     * @param emitter:      sse流式返回
     * @param generalThinkingDTO: 般白生成报表的所有内容
     * @param chatSessionId     会话id
     * @param subjectEditSessionId      主题编辑会话id
     */
    void getGeneralThinking(SseEmitter emitter, UserAuthority userAuthority, GeneralThinkingDTO generalThinkingDTO, String chatSessionId, String subjectEditSessionId) throws Exception;

    /**
     * 生成图表
     *
     * @param userAuthority     用户权限
     * @param generalDashboardDTO     图表请求对象
     * @param chatSessionId  会话id
     * @param subjectEditSessionId   主题编辑会话id
     */
    void generalDashboard(UserAuthority userAuthority, GeneralDashboardDTO generalDashboardDTO, String chatSessionId, String subjectEditSessionId) throws Exception;

    /**
     * 撤回一张般白生成的卡片
     *
     * @param chatSessionId   会话id
     * @param userAuthority 用户权限
     */
    void revokeGeneralResult(String chatSessionId, UserAuthority userAuthority);

    /**
     * 保存一张般白生成的卡片
     * @param chatSessionId 会话id
     * @param userAuthority 用户权限
     */
    void acceptGeneralResult(String chatSessionId, UserAuthority userAuthority);

    /**
     * 检查用户补充的分析诉求是否与所选数据表相关，不相关则抛出异常
     * @param userInput 用户补充的分析诉求
     * @param tableNames 数据表名
     * @param userAuthority 用户权限
     */
    void generalPreCheck(String userInput, String[] tableNames, UserAuthority userAuthority);
}
