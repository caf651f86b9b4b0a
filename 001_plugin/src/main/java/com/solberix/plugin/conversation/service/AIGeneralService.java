package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.assistant.general.dto.GeneralDashboardDTO;
import com.solberix.plugin.assistant.general.dto.GeneralThinkingDTO;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Flow: a session is opened for a subject, thinking is streamed through the SseEmitter, and then
 * the dashboard is generated. A generated card is later revoked or accepted by its chatId.
 * generalPreCheck prompts the user to revoke other AI cards already on the dashboard.
 */
public interface AIGeneralService {
    /**
     * 通过 SubjectId 开启一个会话
     *
     * @param subjectId : 主题Id
     * @param question  : 提问问题
     * @param userId    : 提问用户
     * @return SessionDTO : 返回会话dto
     */
    SessionDTO openSessionBySubjectId(String subjectId, String question, UserAuthority userId);

    /**
     * 获取思路
     *
     * @param emitter:      sse流式返回
     * @param generalDashboardDTO: 般白生成报表的所有内容
     * @param sessionId     会话id
     * @param question      问题
     */
    void getGeneralThinking(SseEmitter emitter, UserAuthority userAuthority, GeneralThinkingDTO generalDashboardDTO, String sessionId, String question) throws Exception;

    /**
     * 生成图表
     *
     * @param userAuthority     用户权限
     * @param generalDashboardDTO     图表请求对象
     * @param sessionId  会话id
     * @param question   问题
     */
    void generalDashboard(UserAuthority userAuthority, GeneralDashboardDTO generalDashboardDTO, String sessionId, String question) throws Exception;

    /**
     * 撤回一张般白生成的卡片
     *
     * @param chatId   会话里的一次推荐
     * @param userAuthority 用户权限
     */
    void revokeGeneralResult(String chatId, UserAuthority userAuthority);

    /**
     * 保存一张般白生成的卡片
     * @param chatId 会话里的一次推荐
     * @param userAuthority 用户权限
     */
    void acceptGeneralResult(String chatId, UserAuthority userAuthority);

    /**
     * 若该主题下已存在其他AI卡片，则提示用户撤回
     * @param dashboardId 主题Id
     * @param widgetIds 卡片Id
     * @param userAuthority 用户权限
     */
    void generalPreCheck(String dashboardId, String[] widgetIds, UserAuthority userAuthority);
}
