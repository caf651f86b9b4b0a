/*
 * Handles subjects for the conversation plugin: it opens edit sessions on a subject, creates
 * temporary analysis subjects for a user, finds or creates each user's root subject, and runs work
 * inside an edit session. Creating a temporary subject adds it through the subject cell. If that
 * fails with FineSubjectAbsentException, it asks FineSubjectService for the user's first-level
 * analysis folders and tries once more. The root-subject lookup reaches the cell's provider and
 * saver by reflection, saves a new root when none exists, and then reads it back. Work run in an
 * edit session is always followed by a thread-local cleanup.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.bo.basic.BasicSubjectInfoBO;
import com.solberix.common.api.bo.structure.ModifyContext;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.SubjectCell;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.exception.ConfigException;
import com.solberix.common.api.service.conf.FineSubjectService;
import com.solberix.common.api.structure.subject.SubjectCreateInfo;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.exception.conf.subject.FineSubjectAbsentException;
import com.solberix.common.impl.cell.implement.CellConfProvider;
import com.solberix.common.impl.cell.implement.SubjectCellSaveProvider;
import com.solberix.common.impl.helper.EngineExceptionUtils;
import com.solberix.common.impl.helper.subject.FineSubjectHelper;
import com.solberix.common.impl.helper.vo.SubjectVOBuildHelper;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.exception.DCSubjectCreateException;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.plugin.conversation.session.SubjectEditSessionManager;
import com.solberix.service.StableManager;
import com.solberix.utils.StringUtils;
import com.fr.invoke.Reflect;
import com.fr.locale.InterProviderFactory;
import lombok.Data;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineConversationSessionSubjectService implements ConversationSessionSubjectService {
    @Override
    public String openSubjectEditSession(UserAuthority userAuthority, String subjectId) {
        // Opens the session with a null edit session id and returns the id of the session the
        // manager hands back.
        EditSession editSession = SubjectEditSessionManager.openEditSession(subjectId, userAuthority, null);
        return editSession.getEditSessionId();
    }

    private static boolean openSubjectWithQuestion(@Nullable String query, @Nullable String subjectId) {
        // True only for a non-empty query with an empty subject id; if both are empty or both are
        // set, this and openSpecificSubject both return false.
        return !StringUtils.isEmpty(query) && StringUtils.isEmpty(subjectId);
    }

    private static boolean openSpecificSubject(@Nullable String query, @Nullable String subjectId) {
        return StringUtils.isEmpty(query) && !StringUtils.isEmpty(subjectId);
    }

    @Override
    public FineSubjectVO createTempSubject(UserAuthority userAuthority, String subjectId) {
        // groupId stays null, so the subject is added without a parent id in both attempts.
        String groupId = null;
        // Takes the text after the last underscore, so "temp_ab12" gives "ab12" and the name
        // "分析主题_ab12". With no underscore, lastIndexOf returns -1 and the whole id is used.
        String uuid = subjectId.substring(subjectId.lastIndexOf("_") + 1);
        SubjectCell subjectCell = CellManager.getCell().subjectCell();
        FineSubjectVO fineSubjectVO = new FineSubjectVO().setId(subjectId)
                .setName("分析主题_" + uuid)
                .setPid(groupId)
                .setCreatorId(userAuthority.getUserId())
                .setInitTime(System.currentTimeMillis())
                .setType(33);
        try {
            subjectCell.addSubject(fineSubjectVO, groupId, userAuthority);
            return fineSubjectVO;
        } catch (FineSubjectAbsentException e0) {
            //创建我的自助分析目录
            try {
                FineSubjectService subjectService = StableManager.getContext().getBean(FineSubjectService.class);
                // The returned folders are discarded; the call only has to run before the second
                // addSubject. A missing bean fails requireNonNull and ends as
                // DCSubjectCreateException.
                Objects.requireNonNull(subjectService).getUserAnalysisFirstLevelFolders(userAuthority);
                subjectCell.addSubject(fineSubjectVO, groupId, userAuthority);
                return fineSubjectVO;
            } catch (Exception e) {
                throw new DCSubjectCreateException();
            }
        } catch (Exception e) {
            // Every other failure, whether from the first attempt or outside the retry, is
            // replaced by DCSubjectCreateException.
            throw new DCSubjectCreateException();
        }
    }

    @NotNull
    private SimpleFolderBean getRootFolderBean(UserAuthority userAuthority) throws FineEngineException {
        Optional<FineSubjectVO> userRootSubjectOpt = getUserRootSubject(userAuthority);
        if (!userRootSubjectOpt.isPresent()) {
            throw new FineSubjectAbsentException();
        }
        //获取我的节点
        FineSubjectVO subjectVO = userRootSubjectOpt.get();
        SimpleFolderBean folderBean = FineSubjectHelper.createSimpleFolderBean(subjectVO, userAuthority.getHelper());
        folderBean.setCreatorAuth(true);
        folderBean.setEditable(true);
        return folderBean;
    }

    private SimpleFolderBean initCoopFolder() {
        // The cooperation root uses a fixed id and a localized name, and it is not editable.
        SimpleFolderBean bean = new SimpleFolderBean();
        bean.setId("__coop_root_group__");
        bean.setName(getCoopFolderName());
        bean.setEditable(false);
        return bean;
    }

    private String getCoopFolderName() {
        return InterProviderFactory.getProvider().getLocText("BI-Basic_Coop_Root_Group");
    }

    /**
     * The root id comes only from the user id through createMyAnalysisId, so every call for the
     * same user looks up the same record.
     */
    public Optional<FineSubjectVO> getUserRootSubject(UserAuthority userAuthority) throws FineEngineException {
        try {
            String userId = userAuthority.getInfo().getUserId();
            String userRootSubjectId = SubjectVOBuildHelper.createMyAnalysisId(userId);
            // getProvider and getSaver are called reflectively on the subject cell; the saver is
            // fetched only when the subject is missing.
            CellConfProvider provider = Reflect.on(CellManager.getCell().subjectCell()).call("getProvider").get();
            Optional<BasicSubjectInfoBO> rootSubjectOpt = provider.getSubject(userRootSubjectId);
            if (!rootSubjectOpt.isPresent()) {
                SubjectCellSaveProvider saver = Reflect.on(CellManager.getCell().subjectCell()).call("getSaver").get();
                rootSubjectOpt = updateUserRootSubject(userAuthority, saver, provider);
            }
            return rootSubjectOpt.map(SubjectVOBuildHelper::createFineSubjectVO);
        } catch (Throwable e) {
            // Any Throwable, including a reflection failure, is passed through
            // EngineExceptionUtils.checkException and thrown as a FineEngineException.
            throw EngineExceptionUtils.checkException(e, "get user root subject error");
        }
    }

    private Optional<BasicSubjectInfoBO> updateUserRootSubject(UserAuthority userAuthority, SubjectCellSaveProvider saver,
                                                               CellConfProvider provider) throws ConfigException {
        return updateUserRootSubject(userAuthority.getUserId(), getModifyContext(userAuthority), saver, provider);
    }

    private Optional<BasicSubjectInfoBO> updateUserRootSubject(String userId, ModifyContext context, SubjectCellSaveProvider saver,
                                                               CellConfProvider provider) throws ConfigException {
        // Looks up the id again before creating, so a root that already exists by this point is
        // not added a second time.
        Optional<BasicSubjectInfoBO> rootSubjectOpt = provider.getSubject(SubjectVOBuildHelper.createMyAnalysisId(userId));
        if (!rootSubjectOpt.isPresent()) {
            SubjectCreateInfo userRootSubject = createUserRootSubject(userId);
            saver.addSubject(userRootSubject, (String) null, context);
            // Reads the saved subject back through the provider, so the result is what the store
            // holds; it can still be empty.
            rootSubjectOpt = provider.getSubject(userRootSubject.getId());
        }
        return rootSubjectOpt;
    }

    private SubjectCreateInfo createUserRootSubject(String userId) {
        // A root subject has type 1, the user id as its name, and the id from createMyAnalysisId.
        // It is saved with no parent.
        SubjectCreateInfo info = new SubjectCreateInfo();
        info.setCreator(userId);
        info.setType(1);
        info.setConfigCreatedTime(System.currentTimeMillis());
        info.setId(SubjectVOBuildHelper.createMyAnalysisId(userId));
        info.setName(userId);
        return info;
    }

    protected ModifyContext getModifyContext(UserAuthority userAuthority) {
        // The saver uses this context to record which user made the change.
        return new ModifyContext().setUserId(userAuthority.getUserId())
                .setUserName(userAuthority.getUserName());
    }

    @Override
    public void executeEventWithEditSession(Runnable event, SessionOpenInfo sessionOpenInfo) {
        // Unlike openSubjectEditSession, this passes the caller's edit session id, so the event
        // runs in that session.
        SubjectEditSessionManager.openEditSession(sessionOpenInfo.getSubjectId(), sessionOpenInfo.getUserAuthority(), sessionOpenInfo.getEditSessionId());
        try {
            event.run();
        } finally {
            // Runs in finally so thread-local state is cleared even if the event throws.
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
}
