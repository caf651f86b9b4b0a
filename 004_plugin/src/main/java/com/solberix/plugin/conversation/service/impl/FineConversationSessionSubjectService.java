/*
 * Opens and closes subject edit sessions for the conversation plugin, and creates and removes
 * temporary analysis subjects. A conversation session starts either from a subject ID or from a
 * question. For a question, the AI connector picks a subject, which must exist and be authorized
 * before an edit session is entered through FineSubjectEditSessionService. openEditSession creates
 * an edit session and recreates it once if validation fails. closeConversationSubjectSession
 * releases the edit key, and executeEventWithEditSession calls it in a finally block. Temporary
 * subjects are added with a null parent; when the user's analysis root is missing, the root is
 * built first and the add is retried once.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.request.configuration.subject.SubjectExitRequestBean;
import com.solberix.burger.api.response.configuration.subject.SubjectEditEnterReponseBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.SubjectCell;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.auth.delegate.ConversationUserAuthority;
import com.solberix.common.api.vo.modify.SubjectModifyChangesVO;
import com.solberix.common.api.cell.user.authority.SubjectCreationType;
import com.solberix.common.api.service.conf.FineSubjectEditSessionService;
import com.solberix.common.api.service.conf.FineSubjectService;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.common.exception.conf.subject.FineSubjectAbsentException;
import com.solberix.foundation.session.api.LifeCycle;
import com.solberix.foundation.session.api.Session;
import com.solberix.foundation.session.api.SessionKey;
import com.solberix.foundation.session.api.SessionManager;
import com.solberix.foundation.session.api.SessionProperties;
import com.solberix.plugin.conversation.bean.session.AIChatSession;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.exception.AIUserAuthorityAbsentException;
import com.solberix.plugin.conversation.exception.DCSubjectCreateException;
import com.solberix.plugin.conversation.exception.session.AIPreloadSubjectNotExistException;
import com.solberix.plugin.conversation.param.ConversationParamBean;
import com.solberix.plugin.conversation.param.ParamProvider;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.service.StableManager;
import com.solberix.utils.RandomUtils;
import com.solberix.utils.StringUtils;
import com.fr.log.FineLoggerFactory;
import lombok.Data;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineConversationSessionSubjectService implements ConversationSessionSubjectService {

    /**
     * These collaborators are looked up from ConversationContext when the instance is built, so
     * those beans must be registered before this class is instantiated.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final ParamProvider paramProvider = ConversationContext.getBean(ParamProvider.class);


    protected final SubjectPreloadService subjectPreLoadService = ConversationContext.getBean(SubjectPreloadService.class);



    /**
     * 上层接口请保证session商旬可控，避免无效session未处理导致主题锁定
     *
     * @return 当前线程会话ID
     */
    @Override
    public String openSubjectEditSession() {
        // Each call uses a fresh random UUID as the key ID under the "SubjectEdit" name, so
        // separate calls get distinct keys.
        SessionKey sessionKey = new SessionKey("SubjectEdit", RandomUtils.getUUID());
        // The close timeout is 30 * 60 * 1000 = 1,800,000 and the cache timeout is 300 * 1000 =
        // 300,000, which are thirty and five minutes when read as milliseconds.
        SessionManager.openSession(sessionKey, new SessionProperties.Builder().setLifeCycle(LifeCycle.BUSINESS).setCloseTimeout(30 * 60 * 1000L).setCacheTimeOut(300 * 1000L)
                .addFunctionPoint(new int[]{12}).addCacheItem(1, LifeCycle.BUSINESS).addCacheItem(2, LifeCycle.BUSINESS_PERMENANT).addCacheItem(3, LifeCycle.THREAD).build());
        // The returned ID is read back from the session SessionManager reports for the current
        // thread after opening, not from the local key.
        Session currentThreadSession = SessionManager.getCurrentThreadSession();
        return currentThreadSession.getKey().getId();
    }

    /**
     * 需根据参数选择是问句会话还是主题编辑会话
     *
     * @return 会话ID
     */
    @Override
    public String openSubjectEditSession(@Nullable String query, @Nullable String subjectId, UserAuthority userAuthority) {

        // The user's parameters become a key-to-value map for the AI connector; Collectors.toMap
        // throws IllegalStateException on a duplicate key and NullPointerException on a null
        // value.
        Map<String, Object> paramValueMap = paramProvider.getParams(userAuthority)
                .stream().collect(Collectors.toMap(ConversationParamBean::getKey, ConversationParamBean::getValue));
        // 根据query分发任务
        if (openSpecificSubject(query, subjectId)) { // 需创建主题编辑会话
            // The edit session is entered and then exited at once without force, so only its
            // session ID is handed back and this call does not keep the edit key open.
            SubjectEditEnterReponseBean subjectEditEnterReponseBean = openEditSession(userAuthority, subjectId, null);
            closeConversationSubjectSession(new EditSession(subjectEditEnterReponseBean.getSessionId(), subjectEditEnterReponseBean.getEditKey()), userAuthority);
            return subjectEditEnterReponseBean.getSessionId();
        } else if (openSubjectWithQuestion(query, subjectId)) { // 需创建问句会话
            List<String> authorizedSubjects = subjectPreLoadService.getAuthorizedSubjects(userAuthority);
            // The connector receives the question, only the subjects the user is authorized for,
            // and the parameter map; its reply carries the chosen subject ID and a chat session
            // ID.
            AIChatSession aiChatSession = aiConnector.openSession(query, authorizedSubjects, paramValueMap);
            subjectId = aiChatSession.getSubjectId();
            List<String> existSubjectIds = aiConnector.getExistSubjectIds();
            // A subject that the connector does not list as existing is rejected, and the chat
            // session opened above is closed before throwing so it is not left open.
            if (!existSubjectIds.contains(subjectId)) {
                aiConnector.closeSession(aiChatSession.getChatSessionId());
                throw new AIPreloadSubjectNotExistException(subjectId);
            }

            // 防止AI返回null subjectId
            if (!StringUtils.isEmpty(subjectId)
                    && authorizedSubjects.contains(subjectId)) {
                SubjectEditEnterReponseBean subjectEditEnterReponseBean = openEditSession(userAuthority, subjectId, null);
                closeConversationSubjectSession(new EditSession(subjectEditEnterReponseBean.getSessionId(), subjectEditEnterReponseBean.getEditKey()), userAuthority);
                return subjectEditEnterReponseBean.getSessionId();
            } else {
                aiConnector.closeSession(aiChatSession.getChatSessionId());
                throw new AIUserAuthorityAbsentException();
            }
        } else {
            throw new RuntimeException("Question and subject id can not be empty when building session !");
        }
    }

    /**
     * True only for a non-empty query together with an empty subject ID.
     */
    private static boolean openSubjectWithQuestion(@Nullable String query, @Nullable String subjectId) {
        return !StringUtils.isEmpty(query) && StringUtils.isEmpty(subjectId);
    }

    /**
     * True only for an empty query together with a non-empty subject ID, so this test and
     * openSubjectWithQuestion never both hold.
     */
    private static boolean openSpecificSubject(@Nullable String query, @Nullable String subjectId) {
        return StringUtils.isEmpty(query)
                && !StringUtils.isEmpty(subjectId);
    }

    @Override
    public FineSubjectVO createTempSubject(UserAuthority userAuthority) {

        String pid = null;
        String uuid = RandomUtils.getUUID();
        //主题新增参数，随机即可
        String id = "QA_TEMP_" + uuid;
        // 名称随机生成
        SubjectCell subjectCell = CellManager.getCell().subjectCell();
        // One UUID feeds both the ID and the name, so UUID "abc" gives ID "QA_TEMP_abc" and name
        // "分析主题_abc"; the creator is the calling user.
        FineSubjectVO subjectVO = new FineSubjectVO()
                .setId(id)
                .setName("分析主题_" + uuid)
                .setPid(pid)
                //创建者默认为当前账户
                .setCreatorId(userAuthority.getUserId())
                .setInitTime(System.currentTimeMillis())
                .setType(33);
        try {
            subjectCell.addSubject(subjectVO, pid, userAuthority);
            return subjectVO;
        } catch (FineSubjectAbsentException absentException) {
            // bi 没初始化分析文件夹
            try {
                // getUserAnalysisFirstLevelFolders is called to set up the missing analysis
                // folders before the single retry of addSubject; a second failure of any kind
                // becomes DCSubjectCreateException.
                FineSubjectService fineSubjectService = StableManager.getContext().getBean(FineSubjectService.class);
                fineSubjectService.getUserAnalysisFirstLevelFolders(userAuthority);
                subjectCell.addSubject(subjectVO, pid, userAuthority);
                return subjectVO;
            } catch (Exception e) {
                throw new DCSubjectCreateException();
            }
        } catch (Exception e) {
            throw new DCSubjectCreateException();
        }
    }

    @Override
    public SubjectEditEnterReponseBean createConversationSubjectSession(String subjectId, String userId, @Nullable String sessionId) {
        try {
            // The service bean is fetched from StableManager on each call; requireNonNull turns a
            // missing bean into an exception, which the catch logs and rethrows wrapped in
            // RuntimeException.
            FineSubjectEditSessionService editSessionService = Objects.requireNonNull(StableManager.getContext().getBean(FineSubjectEditSessionService.class));
            return editSessionService.newEnterSubject(subjectId, sessionId, userId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("create edit session error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean checkSubjectSessionAndCleanCacheIfNeeded(String editSessionId, String subjectId) {
        try {
            FineSubjectEditSessionService editSessionService = Objects.requireNonNull(StableManager.getContext().getBean(FineSubjectEditSessionService.class));
            // Validity is signalled only by whether checkWhenEnterSubject throws. No exception
            // gives true, while any exception is logged and gives false, so callers never see the
            // cause.
            editSessionService.checkWhenEnterSubject(subjectId, editSessionId);
            return true;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("checkSubjectSessionValid error", e);
            return false;
        }
    }


    @Override
    public void closeConversationSubjectSession(EditSession closeSessionBean, UserAuthority userAuthority) {
        try {
            SubjectExitRequestBean subjectExitRequestBean = new SubjectExitRequestBean();
            subjectExitRequestBean.setSubjectEditSessionId(closeSessionBean.getEditSessionId());
            // The exit is requested without force and is identified by the edit session ID, the
            // edit key and the user ID.
            subjectExitRequestBean.setForceClose(false);
            subjectExitRequestBean.setEditKeyId(closeSessionBean.getEditKeyId());
            subjectExitRequestBean.setUserId(userAuthority.getUserId());
            FineSubjectEditSessionService editSessionService = Objects.requireNonNull(StableManager.getContext().getBean(FineSubjectEditSessionService.class));
            editSessionService.exit(subjectExitRequestBean, userAuthority);
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().error("close session error", e);
        }

    }


    /**
     * 创建编辑会话，校验失败时重新创建
     */
    @Override
    public SubjectEditEnterReponseBean openEditSession(UserAuthority userAuthority, String subjectId, @Nullable String sessionId) {

        // If validation of the first session fails, a second session is created with the same
        // subject, user and session ID and returned without being validated again. A failure while
        // creating either session propagates as RuntimeException.
        SubjectEditEnterReponseBean conversationSubjectSession = createConversationSubjectSession(subjectId, userAuthority.getUserId(), sessionId);
        if (checkSubjectSessionAndCleanCacheIfNeeded(conversationSubjectSession.getSessionId(), subjectId)) {
            return conversationSubjectSession;
        }
        FineLoggerFactory.getLogger().error("openEditSession failed, refreshed editSession: {}", conversationSubjectSession.getSessionId());
        return createConversationSubjectSession(subjectId, userAuthority.getUserId(), sessionId);
    }

    /**
     * 使用编辑会话执行一些基本的查询事件 e.g.查询表头表尾
     */
    @Override
    public void executeEventWithEditSession(Runnable event, SessionOpenInfo sessionOpenInfo) {

        // The edit session is opened before the try, so if opening fails the event does not run
        // and no close is attempted.
        SubjectEditEnterReponseBean subjectEditEnterReponseBean = openEditSession(sessionOpenInfo.getUserAuthority(), sessionOpenInfo.getSubjectId(), sessionOpenInfo.getEditSessionId());
        try {
            event.run();
        } finally {
            closeConversationSubjectSession(new EditSession(sessionOpenInfo.getEditSessionId(), subjectEditEnterReponseBean.getEditKey()), sessionOpenInfo.getUserAuthority());
            BIThreadLocalCleaner.clean();
        }
    }


    @Data
    public static class SessionOpenInfo {
        private final UserAuthority userAuthority;
        private final String subjectId;
        private final String editKeyId;
        private final String editSessionId;

        public SessionOpenInfo(UserAuthority userAuthority, String subjectId, String editKeyId, String editSessionId) {
            this.userAuthority = userAuthority;
            this.subjectId = subjectId;
            this.editKeyId = editKeyId;
            this.editSessionId = editSessionId;
        }
    }

    @Override
    public void ensureUserAnalysisRoot(UserAuthority userAuthority) {
        try {
            FineSubjectService subjectService = StableManager.getContext().getBean(FineSubjectService.class);
            // The root is ensured under the relaxed creation authority, and any failure, including
            // a missing service bean, is logged with the user ID and rethrown as
            // DCSubjectCreateException.
            Objects.requireNonNull(subjectService).getUserAnalysisFirstLevelFolders(adaptTempSubjectCreationAuthority(userAuthority));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Ensure user analysis root failed, userId={}",
                    userAuthority == null ? null : userAuthority.getUserId(), e);
            throw new DCSubjectCreateException();
        }
    }

    @Override
    public FineSubjectVO createTempSubject(UserAuthority userAuthority, String subjectId) {
        UserAuthority subjectCreationAuthority = adaptTempSubjectCreationAuthority(userAuthority);

        String groupId = null;
        // The name suffix is the text after the last underscore, so "QA_TEMP_abc" gives "abc". An
        // ID without any underscore gives lastIndexOf -1 plus 1, so the whole ID is used. A null
        // subjectId fails here, outside the try.
        String uuid = subjectId.substring(subjectId.lastIndexOf("_") + 1);

        SubjectCell subjectCell = CellManager.getCell().subjectCell();
        // Unlike the one-argument variant, the caller supplies the ID; creatorId comes from the
        // original authority, while addSubject runs under the adapted one.
        FineSubjectVO fineSubjectVO = new FineSubjectVO()
                .setId(subjectId)
                .setName("分析主题_" + uuid)
                .setPid(groupId)
                .setCreatorId(userAuthority.getUserId())
                .setInitTime(System.currentTimeMillis())
                .setType(33);

        try {
            subjectCell.addSubject(fineSubjectVO, groupId, subjectCreationAuthority);
            return fineSubjectVO;
        } catch (FineSubjectAbsentException e0) {
            // 用户主题根目录缺失时，先补偿创建根目录再写入临时主题。
            try {
                FineSubjectService subjectService = StableManager.getContext().getBean(FineSubjectService.class);
                // The root is initialized and the subject re-added under the adapted authority; a
                // failure here is logged with the subject and user IDs.
                Objects.requireNonNull(subjectService).getUserAnalysisFirstLevelFolders(subjectCreationAuthority);
                subjectCell.addSubject(fineSubjectVO, groupId, subjectCreationAuthority);
                return fineSubjectVO;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Create temporary subject after root initialization failed, " +
                        "subjectId={}, userId={}", subjectId, userAuthority.getUserId(), e);
                throw new DCSubjectCreateException();
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Create temporary subject failed, subjectId={}, userId={}",
                    subjectId, userAuthority.getUserId(), e);
            throw new DCSubjectCreateException();
        }
    }

    @Override
    public void removeTempSubject(UserAuthority userAuthority, String subjectId) {
        // Both inputs are checked before the subject cell is touched, and either one missing gives
        // IllegalArgumentException.
        if (userAuthority == null || StringUtils.isEmpty(subjectId)) {
            throw new IllegalArgumentException("Temporary subject ID and user authority are required");
        }

        try {
            SubjectModifyChangesVO changes = CellManager.getCell().subjectCell().removeSubject(subjectId, userAuthority);
            // A null result, or one not marked successful, counts as failure; the
            // IllegalStateException thrown here is caught below and rethrown as a new
            // IllegalStateException that names the subject ID.
            if (changes == null || !changes.isSuccess()) {
                throw new IllegalStateException("Temporary subject removal was not successful");
            }
        } catch (FineSubjectAbsentException e) {
            FineLoggerFactory.getLogger().info("Temporary subject is already absent, subjectId={}, userId={}",
                    subjectId, userAuthority.getUserId());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove temporary subject failed, subjectId={}, userId={}",
                    subjectId, userAuthority.getUserId(), e);
            throw new IllegalStateException("Remove temporary subject failed: " + subjectId, e);
        }
    }

    /**
     * Wraps the given authority in an anonymous ConversationUserAuthority whose
     * isSubjectCreationAvailable answers true for every creation type; all other answers come from
     * the ConversationUserAuthority built around the original.
     */
    private UserAuthority adaptTempSubjectCreationAuthority(UserAuthority userAuthority) {
        return new ConversationUserAuthority(userAuthority) {
            @Override
            public boolean isSubjectCreationAvailable(SubjectCreationType type) {
                // Temporary analysis subjects may always be created, whatever the creation type.
                return true;
            }
        };
    }
}
