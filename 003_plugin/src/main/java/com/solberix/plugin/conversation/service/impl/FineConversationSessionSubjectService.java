/*
 * Manages subject edit sessions and the subjects behind them. Opening a session goes through
 * SubjectEditSessionManager, and executeEventWithEditSession opens one, runs a task, and clears
 * thread-local state afterwards even if the task throws. createTempSubject builds a subject view
 * object and adds it through the subject cell; when the cell reports the subject absent, it loads
 * the user's first-level analysis folders and tries once more. getUserRootSubject looks up the
 * user's root analysis subject through the cell's configuration provider, creates and saves it
 * through the cell's saver when missing, and converts the result into a view object.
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
import com.solberix.plugin.conversation.bean.SessionOpenInfo;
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

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 主题编辑
 */
@AutoBind
public class FineConversationSessionSubjectService implements ConversationSessionSubjectService {

    /**
     * 根据subjectId打开编辑会话，返回sessionId
     */
    @Override
    public String openSubjectEditSession(UserAuthority userAuthority, String subjectId) {
        // Passes null where executeEventWithEditSession passes an existing edit session id; only
        // the resulting session's id is returned.
        EditSession editSession = SubjectEditSessionManager.openEditSession(subjectId, userAuthority, null);
        return editSession.getEditSessionId();
    }

    /**
     * True only when a query is given and no subject id is; absence means whatever
     * StringUtils.isEmpty treats as empty.
     */
    private static boolean openSubjectWithQuestion(@Nullable String query, @Nullable String subjectId) {
        return !StringUtils.isEmpty(query) && StringUtils.isEmpty(subjectId);
    }

    /**
     * The opposite pairing: true only when there is no query but there is a subject id. When both
     * or neither are present, neither this nor openSubjectWithQuestion returns true.
     */
    private static boolean openSpecificSubject(@Nullable String query, @Nullable String subjectId) {
        return StringUtils.isEmpty(query) && !StringUtils.isEmpty(subjectId);
    }

    @Override
    public FineSubjectVO createTempSubject(UserAuthority userAuthority, String subjectId) {
        // groupId stays null, so the subject is built and added with no parent group.
        String groupId = null;
        // The uuid is the text after the last underscore, e.g. "abc_123" gives "123"; with no
        // underscore lastIndexOf returns -1 and the whole id is used.
        String uuid = subjectId.substring(subjectId.lastIndexOf("_") + 1);
        SubjectCell subjectCell = CellManager.getCell().subjectCell();
        // The name is a fixed prefix plus that uuid, the creator is the calling user, the init
        // time is now in milliseconds, and the type is 33.
        FineSubjectVO fineSubjectVO = (new FineSubjectVO()).setId(subjectId).setName("分析主题_" + uuid).setPid(groupId).setCreatorId(userAuthority.getUserId()).setInitTime(System.currentTimeMillis()).setType(33);
        try {
            // On success the same object built above is returned, so callers get the id and name
            // set here.
            subjectCell.addSubject(fineSubjectVO, groupId, userAuthority);
            return fineSubjectVO;
        } catch (FineSubjectAbsentException absentException) {
            // load the user's analysis folders first, then retry adding the subject
            try {
                // The service is looked up in the application context at call time; requireNonNull
                // turns a missing bean into an exception that the catch below converts to
                // DCSubjectCreateException.
                FineSubjectService subjectService = (FineSubjectService) StableManager.getContext().getBean(FineSubjectService.class);
                Objects.requireNonNull(subjectService).getUserAnalysisFirstLevelFolders(userAuthority);
                subjectCell.addSubject(fineSubjectVO, groupId, userAuthority);
                return fineSubjectVO;
            } catch (Exception e) {
                throw new DCSubjectCreateException();
            }
        } catch (Exception e) {
            // Any other failure of the first add ends in the same DCSubjectCreateException as a
            // failed retry.
            throw new DCSubjectCreateException();
        }
    }

    /**
     * Marks the root folder editable with creator rights. getUserRootSubject already creates a
     * missing root, so FineSubjectAbsentException here means creating it did not produce one
     * either.
     */
    @NotNull
    private SimpleFolderBean getRootFolderBean(UserAuthority userAuthority) throws FineEngineException {
        Optional<FineSubjectVO> userRootSubjectOpt = this.getUserRootSubject(userAuthority);
        if (!userRootSubjectOpt.isPresent()) {
            throw new FineSubjectAbsentException();
        } else {
            FineSubjectVO subjectVO = userRootSubjectOpt.get();
            SimpleFolderBean folderBean = FineSubjectHelper.createSimpleFolderBean(subjectVO, userAuthority.getHelper());
            folderBean.setCreatorAuth(true);
            folderBean.setEditable(true);
            return folderBean;
        }
    }

    /**
     * Fixed-id folder bean that cannot be edited, with its display name looked up through the
     * locale provider.
     */
    private SimpleFolderBean initCoopFolder() {
        SimpleFolderBean bean = new SimpleFolderBean();
        bean.setId("__coop_root_group__");
        bean.setName(this.getCoopFolderName());
        bean.setEditable(false);
        return bean;
    }

    private String getCoopFolderName() {
        return InterProviderFactory.getProvider().getLocText("BI-Basic_Coop_Root_Group");
    }

    /**
     * The saver is fetched only when the root is missing. Any Throwable, including errors, is
     * passed to EngineExceptionUtils.checkException, and its result is thrown.
     */
    public Optional<FineSubjectVO> getUserRootSubject(UserAuthority userAuthority) throws FineEngineException {
        try {
            String userId = userAuthority.getInfo().getUserId();
            String userRootSubjectId = SubjectVOBuildHelper.createMyAnalysisId(userId);
            // the subject cell's provider and saver are not exposed, so they are fetched reflectively
            CellConfProvider provider = (CellConfProvider) Reflect.on(CellManager.getCell().subjectCell()).call("getProvider").get();
            Optional<BasicSubjectInfoBO> rootSubjectOpt = provider.getSubject(userRootSubjectId);
            if (!rootSubjectOpt.isPresent()) {
                SubjectCellSaveProvider saver = (SubjectCellSaveProvider) Reflect.on(CellManager.getCell().subjectCell()).call("getSaver").get();
                rootSubjectOpt = this.updateUserRootSubject(userAuthority, saver, provider);
            }

            // Stays empty if creating the root did not make it readable through the provider.
            return rootSubjectOpt.map(SubjectVOBuildHelper::createFineSubjectVO);
        } catch (Throwable e) {
            throw EngineExceptionUtils.checkException(e, "get user root subject error");
        }
    }

    /**
     * Supplies the user id and a ModifyContext holding the user's id and name.
     */
    private Optional<BasicSubjectInfoBO> updateUserRootSubject(UserAuthority userAuthority, SubjectCellSaveProvider saver, CellConfProvider provider) throws ConfigException {
        return this.updateUserRootSubject(userAuthority.getUserId(), this.getModifyContext(userAuthority), saver, provider);
    }

    /**
     * Checks for the root again before creating it, so nothing is saved when it already exists.
     * After saving, it re-reads through the provider, so the result comes from the provider and is
     * empty if the provider still lacks it.
     */
    private Optional<BasicSubjectInfoBO> updateUserRootSubject(String userId, ModifyContext context, SubjectCellSaveProvider saver, CellConfProvider provider) throws ConfigException {
        Optional<BasicSubjectInfoBO> rootSubjectOpt = provider.getSubject(SubjectVOBuildHelper.createMyAnalysisId(userId));
        if (!rootSubjectOpt.isPresent()) {
            SubjectCreateInfo userRootSubject = this.createUserRootSubject(userId);
            // Saved with a null parent id.
            saver.addSubject(userRootSubject, (String) null, context);
            rootSubjectOpt = provider.getSubject(userRootSubject.getId());
        }

        return rootSubjectOpt;
    }

    /**
     * The id and name both come from the user id: the id through createMyAnalysisId, the name as
     * the raw user id. The type is 1.
     */
    private SubjectCreateInfo createUserRootSubject(String userId) {
        SubjectCreateInfo info = new SubjectCreateInfo();
        info.setCreator(userId);
        info.setType(1);
        info.setConfigCreatedTime(System.currentTimeMillis());
        info.setId(SubjectVOBuildHelper.createMyAnalysisId(userId));
        info.setName(userId);
        return info;
    }

    /**
     * Protected, so subclasses can change the user id and name recorded for saves.
     */
    protected ModifyContext getModifyContext(UserAuthority userAuthority) {
        return (new ModifyContext()).setUserId(userAuthority.getUserId()).setUserName(userAuthority.getUserName());
    }

    @Override
    public void executeEventWithEditSession(Runnable event, SessionOpenInfo sessionOpenInfo) {
        // Reopens the session under the edit session id carried in sessionOpenInfo before the task
        // runs. The finally block then clears thread-local state even when the task throws, so
        // session data does not stay on the thread for later work.
        SubjectEditSessionManager.openEditSession(sessionOpenInfo.getSubjectId(), sessionOpenInfo.getUserAuthority(), sessionOpenInfo.getEditSessionId());
        try {
            event.run();
        } finally {
            BIThreadLocalCleaner.clean();
        }
    }
}
