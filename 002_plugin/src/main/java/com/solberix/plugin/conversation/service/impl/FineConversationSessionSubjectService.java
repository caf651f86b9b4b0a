/*
 * Manages analysis subjects for the conversation plugin. It makes sure a user's personal analysis
 * root exists, creates and removes temporary analysis subjects, and runs events inside a subject
 * edit session. Temporary subjects are created through an authority wrapper that always permits
 * subject creation. If the root is missing, creation sets the root up through FineSubjectService
 * and then retries the add once. getUserRootSubject reaches the subject cell's provider and saver
 * by reflection, reads the root by its my-analysis id and creates the root when it is absent.
 * executeEventWithEditSession opens the session first, runs the event, and clears thread state in
 * a finally block.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.bo.basic.BasicSubjectInfoBO;
import com.solberix.common.api.bo.structure.ModifyContext;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.SubjectCell;
import com.solberix.common.api.cell.user.authority.SubjectCreationType;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.exception.ConfigException;
import com.solberix.common.api.service.conf.FineSubjectService;
import com.solberix.common.api.structure.subject.SubjectCreateInfo;
import com.solberix.common.api.vo.modify.SubjectModifyChangesVO;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.exception.conf.subject.FineSubjectAbsentException;
import com.solberix.common.impl.cell.implement.CellConfProvider;
import com.solberix.common.impl.cell.implement.SubjectCellSaveProvider;
import com.solberix.common.impl.helper.EngineExceptionUtils;
import com.solberix.common.impl.helper.subject.FineSubjectHelper;
import com.solberix.common.impl.helper.vo.SubjectVOBuildHelper;
import com.solberix.plugin.conversation.auth.delegate.ConversationUserAuthority;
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
import com.fr.log.FineLoggerFactory;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 描述：Conversation 插件主题相关的 session 服务。
 */
@AutoBind
public class FineConversationSessionSubjectService implements ConversationSessionSubjectService {

    @Override
    public void ensureUserAnalysisRoot(UserAuthority userAuthority) {
        // The returned folder list is discarded. The call is made so that the user's analysis root
        // gets set up, which is the same call createTempSubject uses to recover from a missing
        // root.
        try {
            FineSubjectService subjectService = StableManager.getContext().getBean(FineSubjectService.class);
            Objects.requireNonNull(subjectService).getUserAnalysisFirstLevelFolders(adaptTempSubjectCreationAuthority(userAuthority));
        } catch (Exception e) {
            // Every failure is logged with the user id and rethrown as DCSubjectCreateException,
            // so callers see a single exception type. This includes a null service caught by
            // requireNonNull. The id is logged as null when no authority was given.
            FineLoggerFactory.getLogger().error("Ensure user analysis root failed, userId={}",
                    userAuthority == null ? null : userAuthority.getUserId(), e);
            throw new DCSubjectCreateException();
        }
    }

    @Override
    public String openSubjectEditSession(UserAuthority userAuthority, String subjectId) {
        // Passes null as the edit session id and returns the id of the session the manager opens.
        // executeEventWithEditSession instead passes the id it was given.
        EditSession editSession = SubjectEditSessionManager.openEditSession(subjectId, userAuthority, null);
        return editSession.getEditSessionId();
    }

    /**
     * True only when there is a query and no subject. For example, query "sales by month" with an
     * empty subjectId gives true.
     */
    private static boolean openSubjectWithQuestion(@Nullable String query, @Nullable String subjectId) {
        return !StringUtils.isEmpty(query) && StringUtils.isEmpty(subjectId);
    }

    /**
     * The reverse of openSubjectWithQuestion: true only for an empty query with a subject id. Both
     * methods are false when both values are set or both are empty.
     */
    private static boolean openSpecificSubject(@Nullable String query, @Nullable String subjectId) {
        return StringUtils.isEmpty(query) && !StringUtils.isEmpty(subjectId);
    }

    @Override
    public FineSubjectVO createTempSubject(UserAuthority userAuthority, String subjectId) {
        UserAuthority subjectCreationAuthority = adaptTempSubjectCreationAuthority(userAuthority);

        // The temporary subject is added with a null parent group id.
        String groupId = null;
        // Takes the text after the last underscore. For example, "temp_ab12" gives "ab12", so the
        // subject is named "分析主题_ab12". With no underscore, lastIndexOf returns -1 and the whole
        // id is used. A null subjectId throws here, before the try, so it is not wrapped.
        String uuid = subjectId.substring(subjectId.lastIndexOf("_") + 1);

        SubjectCell subjectCell = CellManager.getCell().subjectCell();
        // Creator and init time come from the calling user and the current millis. The type code
        // 33 is passed through unchanged.
        FineSubjectVO fineSubjectVO = new FineSubjectVO()
                .setId(subjectId)
                .setName("分析主题_" + uuid)
                .setPid(groupId)
                .setCreatorId(userAuthority.getUserId())
                .setInitTime(System.currentTimeMillis())
                .setType(33);

        try {
            // First attempt, made with the widened authority so that creation-type checks do not
            // block it.
            subjectCell.addSubject(fineSubjectVO, groupId, subjectCreationAuthority);
            return fineSubjectVO;
        } catch (FineSubjectAbsentException e0) {
            // 用户主题根目录缺失时，先补偿创建根目录再写入临时主题。
            try {
                FineSubjectService subjectService = StableManager.getContext().getBean(FineSubjectService.class);
                Objects.requireNonNull(subjectService).getUserAnalysisFirstLevelFolders(subjectCreationAuthority);
                // A failure on this second attempt is not retried again. It is logged with both
                // ids and converted to DCSubjectCreateException.
                subjectCell.addSubject(fineSubjectVO, groupId, subjectCreationAuthority);
                return fineSubjectVO;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Create temporary subject after root initialization failed, " +
                        "subjectId={}, userId={}", subjectId, userAuthority.getUserId(), e);
                throw new DCSubjectCreateException();
            }
        } catch (Exception e) {
            // Any error other than a missing root skips the recovery step and is converted to
            // DCSubjectCreateException.
            FineLoggerFactory.getLogger().error("Create temporary subject failed, subjectId={}, userId={}",
                    subjectId, userAuthority.getUserId(), e);
            throw new DCSubjectCreateException();
        }
    }

    @Override
    public void removeTempSubject(UserAuthority userAuthority, String subjectId) {
        // Both arguments are checked before any cell access. This argument error is thrown outside
        // the try and is not wrapped.
        if (userAuthority == null || StringUtils.isEmpty(subjectId)) {
            throw new IllegalArgumentException("Temporary subject ID and user authority are required");
        }

        try {
            SubjectModifyChangesVO changes = CellManager.getCell().subjectCell().removeSubject(subjectId, userAuthority);
            // A null result or an unsuccessful result is turned into an IllegalStateException. The
            // generic catch below then rewraps it with the subject id.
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

    private UserAuthority adaptTempSubjectCreationAuthority(UserAuthority userAuthority) {
        // Only isSubjectCreationAvailable is overridden. All other authority answers come from
        // ConversationUserAuthority wrapping the caller's authority.
        return new ConversationUserAuthority(userAuthority) {
            @Override
            public boolean isSubjectCreationAvailable(SubjectCreationType type) {
                // Temporary analysis subjects may always be created, whatever the creation type.
                return true;
            }
        };
    }

    @NotNull
    private SimpleFolderBean getRootFolderBean(UserAuthority userAuthority) throws FineEngineException {
        // getUserRootSubject creates the root if it is absent. The absent exception is thrown only
        // when the root still cannot be read after that.
        Optional<FineSubjectVO> userRootSubjectOpt = getUserRootSubject(userAuthority);
        if (!userRootSubjectOpt.isPresent()) {
            throw new FineSubjectAbsentException();
        }

        FineSubjectVO subjectVO = userRootSubjectOpt.get();
        // The bean is built from the root subject VO with the user's helper. It is then marked
        // creator-authorized and editable for this user.
        SimpleFolderBean folderBean = FineSubjectHelper.createSimpleFolderBean(subjectVO, userAuthority.getHelper());
        folderBean.setCreatorAuth(true);
        folderBean.setEditable(true);
        return folderBean;
    }

    /**
     * The co-op folder is a fixed, non-editable placeholder with a constant id and a localized
     * name.
     */
    private SimpleFolderBean initCoopFolder() {
        SimpleFolderBean bean = new SimpleFolderBean();
        bean.setId("__coop_root_group__");
        bean.setName(getCoopFolderName());
        bean.setEditable(false);
        return bean;
    }

    private String getCoopFolderName() {
        // Resolves the display name through the locale provider by text key.
        return InterProviderFactory.getProvider().getLocText("BI-Basic_Coop_Root_Group");
    }

    public Optional<FineSubjectVO> getUserRootSubject(UserAuthority userAuthority) throws FineEngineException {
        try {
            String userId = userAuthority.getInfo().getUserId();
            // The root subject id is derived from the user id with createMyAnalysisId. The same
            // derivation is used when the root is created, so lookups and creation agree on the
            // id.
            String userRootSubjectId = SubjectVOBuildHelper.createMyAnalysisId(userId);

            // The provider is obtained by calling getProvider reflectively on the subject cell. A
            // missing method surfaces as a Throwable and is handled by the catch below.
            CellConfProvider provider = (CellConfProvider) Reflect.on(CellManager.getCell().subjectCell()).call("getProvider").get();
            Optional<BasicSubjectInfoBO> rootSubjectOpt = provider.getSubject(userRootSubjectId);
            if (!rootSubjectOpt.isPresent()) {
                // The saver is fetched, again reflectively, only when the root is absent.
                SubjectCellSaveProvider saver = (SubjectCellSaveProvider) Reflect.on(CellManager.getCell().subjectCell()).call("getSaver").get();
                rootSubjectOpt = updateUserRootSubject(userAuthority, saver, provider);
            }

            // An empty Optional stays empty. Otherwise the stored BO is converted to a
            // FineSubjectVO.
            return rootSubjectOpt.map(SubjectVOBuildHelper::createFineSubjectVO);
        } catch (Throwable e) {
            // Throwable is caught so that reflection errors are also converted by
            // EngineExceptionUtils.checkException.
            throw EngineExceptionUtils.checkException(e, "get user root subject error");
        }
    }

    private Optional<BasicSubjectInfoBO> updateUserRootSubject(UserAuthority userAuthority, SubjectCellSaveProvider saver, CellConfProvider provider) throws ConfigException {
        return updateUserRootSubject(userAuthority.getUserId(), getModifyContext(userAuthority), saver, provider);
    }

    private Optional<BasicSubjectInfoBO> updateUserRootSubject(String userId, ModifyContext context, SubjectCellSaveProvider saver, CellConfProvider provider) throws ConfigException {
        // Re-reads the root before writing, so the add happens only when the root is still absent.
        // After the add, the root is read back by the id just written. If that read finds nothing,
        // an empty Optional is returned.
        Optional<BasicSubjectInfoBO> rootSubjectOpt = provider.getSubject(SubjectVOBuildHelper.createMyAnalysisId(userId));
        if (!rootSubjectOpt.isPresent()) {

            SubjectCreateInfo userRootSubject = createUserRootSubject(userId);
            // The root is saved with a null parent and the acting user's modify context.
            saver.addSubject(userRootSubject, (String) null, context);

            rootSubjectOpt = provider.getSubject(userRootSubject.getId());
        }
        return rootSubjectOpt;
    }

    private SubjectCreateInfo createUserRootSubject(String userId) {
        // The root is named after the user id and uses the my-analysis id. It carries the type
        // code 1 as set here.
        SubjectCreateInfo info = new SubjectCreateInfo();
        info.setCreator(userId);
        info.setType(1);
        info.setConfigCreatedTime(System.currentTimeMillis());
        info.setId(SubjectVOBuildHelper.createMyAnalysisId(userId));
        info.setName(userId);
        return info;
    }

    /**
     * Records the acting user's id and name for the save.
     */
    protected ModifyContext getModifyContext(UserAuthority userAuthority) {
        return new ModifyContext()
                .setUserId(userAuthority.getUserId())
                .setUserName(userAuthority.getUserName());
    }

    @Override
    public void executeEventWithEditSession(Runnable event, SessionOpenInfo sessionOpenInfo) {
        // 将执行逻辑加入 try-finally，确保即使逻辑异常也会清理线程状态
        // 打开编辑会话
        SubjectEditSessionManager.openEditSession(sessionOpenInfo.getSubjectId(), sessionOpenInfo.getUserAuthority(), sessionOpenInfo.getEditSessionId());
        try {
            // 执行事件逻辑
            event.run();
        } finally {
            BIThreadLocalCleaner.clean();
        }
    }
}
