/*
 * Holds the per-conversation state for one user. It keeps the subjects the user may ask about, the
 * one currently in focus, the edit session opened for each focus switch, and the latest AI
 * ranking, option and intent results. switchFocusingSubject is the main path: it picks a subject
 * from availableSubjectInfos, opens that subject's edit session with the stored UserAuthority, and
 * records the session in editSessionMap. Replacing the subject list fires the optional refresh
 * callback. The resident memory total is stored separately and changes only through the
 * constructor or refreshResidentMemorySize.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.session.SessionContext;
import com.solberix.plugin.conversation.bean.chat.AIIntentClassifyResponseBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.utils.CollectionUtils;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ConversationSessionContext implements SessionContext {

    private final UserAuthority userAuthority;
    private final SubjectRefreshCallback refreshCallback;
    private String conversationMode;
    private String tagId;
    private List<ConversationSubjectSessionInfo> availableSubjectInfos;

    /**
     * The subject that questions currently go to. It is null until a switch or set, and null again
     * after resetFocusingSubject.
     */
    private ConversationSubjectSessionInfo focusingSubject;
    private AIRankSubjectResult aiRankSubjectResult;
    private List<SubjectOptionDTO> subjectOptionInfo = new ArrayList<>();
    private AIIntentClassifyResponseBean intentClassifyInfo;
    /**
     * Keyed by the id passed to switchFocusingSubject, not necessarily the matched subject's own
     * id. Entries are added on each switch and are never removed here.
     */
    private final Map<String, EditSession> editSessionMap = new HashMap<>();

    /**
     * Reflects the list given at construction. After setAvailableSubjectInfos it stays stale until
     * refreshResidentMemorySize is called.
     */
    private long residentMemorySize;

    public ConversationSessionContext(UserAuthority userAuthority,
                                      List<ConversationSubjectSessionInfo> availableSubjectInfos,
                                      long residentMemorySize,
                                      SubjectRefreshCallback refreshCallback) {
        this.userAuthority = userAuthority;
        this.availableSubjectInfos = availableSubjectInfos;
        this.residentMemorySize = residentMemorySize;
        this.refreshCallback = refreshCallback;
    }

    public ConversationSessionContext(UserAuthority userAuthority,
                                      List<ConversationSubjectSessionInfo> availableSubjectInfos,
                                      long residentMemorySize) {
        // With no callback, setAvailableSubjectInfos only replaces the list and notifies no one.
        this(userAuthority, availableSubjectInfos, residentMemorySize, null);
    }

    /**
     * 获取会话模式
     * 取 copilot 配置的第一个模型会话模式
     * @return 会话模式
     */
    public String getConversationMode() {
        // The config is read again on every call while no mode is set, so the result is not
        // cached. For example, with configured modes [" ", "chat"] the blank entry is skipped and
        // "chat" is returned; with [] or all-blank entries the result is "smart".
        if (StringUtils.isEmpty(this.conversationMode)) {
            List<String> conversationModes = CopilotConfig.getInstance().getLlmEnableBean()
                    .getConversationModes();

            if (CollectionUtils.isEmpty(conversationModes)) {
                return "smart";
            }

            return conversationModes.stream()
                    .filter(StringUtils::isNotBlank)
                    .findFirst()
                    .orElse("smart");
        }

        return conversationMode;
    }

    public Optional<String> getTagId() {
        return Optional.ofNullable(this.tagId);
    }

    public List<String> getAvailableSubjectIds() {
        // Requires availableSubjectInfos to be non-null. Ids are returned in list order and may
        // repeat if the list repeats them.
        return this.availableSubjectInfos.stream()
                .map(ConversationSubjectSessionInfo::getSubjectId)
                .collect(Collectors.toList());
    }

    public List<ConversationSubjectSessionInfo> getAvailableSubjectSessionInfos() {
        return this.availableSubjectInfos;
    }

    public void setAvailableSubjectInfos(List<ConversationSubjectSessionInfo> availableSubjectInfos) {
        this.availableSubjectInfos = availableSubjectInfos;
        // The callback runs after the new list is stored, so a listener that reads this context
        // sees the new subjects.
        if (this.refreshCallback != null) {
            this.refreshCallback.onSubjectRefresh();
        }
    }

    public Optional<ConversationSubjectSessionInfo> getFocusingSubject() {
        return Optional.ofNullable(this.focusingSubject);
    }

    /**
     * 重置聚焦模型
     */
    public void resetFocusingSubject() {
        this.focusingSubject = null;
    }

    public void switchFocusingSubject(String subjectId) {
        // Switching to the subject already in focus returns early, so no new edit session is
        // opened and editSessionMap is left unchanged.
        if (this.focusingSubject != null && StringUtils.equals(this.focusingSubject.getSubjectId(), subjectId)) {
            return;
        }

        for (ConversationSubjectSessionInfo availableSubjectInfo : availableSubjectInfos) {
            // A subject matches either by exact id or, when the requested id is the special
            // "QA_DATA_CENTER_SUBJECT_ID", by being the first subject that
            // ConversationSubjectUtil.isDCSubjectId accepts. The first match in list order wins.
            if (StringUtils.equals(availableSubjectInfo.getSubjectId(), subjectId)
                    || (StringUtils.equals(subjectId, "QA_DATA_CENTER_SUBJECT_ID")
                    && ConversationSubjectUtil.isDCSubjectId(availableSubjectInfo.getSubjectId()))) {
                this.focusingSubject = availableSubjectInfo;

                // 切换模型后自动按照权限配置编辑会话
                EditSession editSession = this.focusingSubject.openEditSession(userAuthority);
                // If an earlier switch used the same id, its map entry is replaced.
                this.editSessionMap.put(subjectId, editSession);
                return;
            }
        }

        // Focus is left unchanged when no subject matches.
        throw new RuntimeException("Switching subjectId not found in available subject infos: " + subjectId);
    }

    public Optional<AIRankSubjectResult> getAiRankSubjectResult() {
        return Optional.ofNullable(this.aiRankSubjectResult);
    }

    public void setSubjectOptionInfo(List<SubjectOptionDTO> subjectOptionInfo) {
        // Null is normalised to an empty list, so getSubjectOptionInfo never returns null through
        // this setter.
        this.subjectOptionInfo = subjectOptionInfo != null ? subjectOptionInfo : new ArrayList<>();
    }

    public void refreshResidentMemorySize() {
        // For example, subjects reporting 100 and 250 give a total of 350, and an empty list gives
        // 0.
        this.residentMemorySize = this.availableSubjectInfos.stream()
                .mapToLong(ConversationSubjectSessionInfo::getResidentMemorySize).sum();
    }

    public UserAuthority getUserAuthority() {
        return userAuthority;
    }

    public void setConversationMode(String conversationMode) {
        this.conversationMode = conversationMode;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setFocusingSubject(ConversationSubjectSessionInfo focusingSubject) {
        this.focusingSubject = focusingSubject;
    }

    public void setAiRankSubjectResult(AIRankSubjectResult aiRankSubjectResult) {
        this.aiRankSubjectResult = aiRankSubjectResult;
    }

    public List<SubjectOptionDTO> getSubjectOptionInfo() {
        return subjectOptionInfo;
    }

    public void setIntentClassifyInfo(AIIntentClassifyResponseBean intentClassifyInfo) {
        this.intentClassifyInfo = intentClassifyInfo;
    }

    public AIIntentClassifyResponseBean getIntentClassifyInfo() {
        return intentClassifyInfo;
    }

    public Map<String, EditSession> getEditSessionMap() {
        return editSessionMap;
    }

    public long getResidentMemorySize() {
        return residentMemorySize;
    }

    public interface SubjectRefreshCallback {

        void onSubjectRefresh();
    }
}
