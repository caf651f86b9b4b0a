/*
 * Builds the per-subject info a conversation session holds. build() first loads the subject schema
 * and trims it to the fields the user is allowed to see, then fetches the report pool for that
 * trimmed schema, then reads the preload field configs. A preloaded subject's schema comes from
 * the session cache or persistence. Any other subject is loaded in full under a JVM-wide lock,
 * checked against memory limits and sent to the AI schema service. Order matters: getReportPool
 * reads subjectSchemaBean, so it fails if loadSubjectSchema has not run first.
 */
package com.solberix.plugin.conversation.session.builder;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadConfigDTO;
import com.solberix.plugin.conversation.exception.session.AIPreloadSubjectNotExistException;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryChecker;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryManager;
import com.solberix.plugin.conversation.util.BIAdaptUtils;
import com.solberix.plugin.conversation.util.ConversationMemoryEstimator;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FineConversationSubjectSessionInfoBuilder implements ConversationSubjectSessionInfoBuilder {
    protected final SessionSubjectSchemaCache sessionSubjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();
    protected final SchemaPersistence subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
    protected final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
    protected final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    protected final ConversationAISchemaService aiSchemaService = ConversationContext.getBean(ConversationAISchemaService.class);
    protected final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    protected final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    protected final PreloadService preloadService = ConversationContext.getBean(PreloadService.class);
    protected final ConversationMemoryChecker conversationMemoryChecker = ConversationContext.getBean(ConversationMemoryChecker.class);
    private final ConversationMemoryManager memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);
    /**
     * Static, so it is shared by every builder instance: only one non-preloaded schema load runs
     * at a time. The memory checks of one load therefore finish before the next load starts.
     */
    private static final ReentrantLock LOAD_SCHEMA_LOCK = new ReentrantLock();
    private final String subjectId;
    private final String chatSessionId;
    protected final UserAuthority userAuthority;
    private final List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS;
    private final PreloadSubjectBean preloadSubjectBean;
    private SubjectSchemaBean subjectSchemaBean;
    /**
     * Filled by getPreLoadFieldConfigDTOS during build and passed to the session info; its name
     * differs from the constructor-supplied field above only in the case of its last letter.
     */
    protected List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs;
    protected List<String> existSubjectIdsInAI;
    protected FineReportPool reportPool;
    /**
     * Estimated size of the fully loaded schema. It is set only on the non-preloaded path, so it
     * stays 0 for preloaded subjects.
     */
    private long residentMemorySize;
    protected AIFunction aiFunction;

    /**
     * Convenience constructor that fixes the AI function to CONVERSATION.
     */
    public FineConversationSubjectSessionInfoBuilder(String subjectId, UserAuthority userAuthority, String chatSessionId, List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS, PreloadSubjectBean preloadSubjectBean, List<String> existSubjectIdsInAI) {
        this(subjectId, userAuthority, chatSessionId, preLoadFieldConfigDTOS, preloadSubjectBean, existSubjectIdsInAI, AIFunction.CONVERSATION);
    }

    public FineConversationSubjectSessionInfoBuilder(String subjectId, UserAuthority userAuthority, String chatSessionId, List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS, PreloadSubjectBean preloadSubjectBean, List<String> existSubjectIdsInAI, AIFunction aiFunction) {
        this.subjectId = subjectId;
        this.chatSessionId = chatSessionId;
        this.userAuthority = userAuthority;
        this.preLoadFieldConfigDTOS = preLoadFieldConfigDTOS;
        this.existSubjectIdsInAI = existSubjectIdsInAI;
        this.preloadSubjectBean = preloadSubjectBean;
        this.aiFunction = aiFunction;
    }

    @Override
    public ConversationSubjectSessionInfo build() {
        // Must run before getReportPool, which dereferences the subjectSchemaBean set here.
        loadSubjectSchema();
        getReportPool();
        getPreLoadFieldConfigDTOS();
        return new FineConversationSubjectSessionInfo(subjectId, preLoadFieldConfigDTOs, subjectSchemaBean, reportPool, residentMemorySize,preloadSubjectBean);
    }

    protected void loadSubjectSchema() {
        List<String> preloadSubjectIds = preloadSubjectRepo.getSubjectIds();
        SubjectSchemaBean allSubjectSchemaBean;
        // Preloaded subjects skip the full load and memory accounting. They must also appear in
        // existSubjectIdsInAI, or the session cannot open.
        if (preloadSubjectIds.contains(subjectId)) {
            if (!existSubjectIdsInAI.contains(subjectId)) {
                // 当前预加载subjectId还未上传到AI
                throw new AIPreloadSubjectNotExistException(subjectId);
            }
            // When the cache has no entry, the lambda reads the schema from persistence. An empty
            // result there raises the same not-exist exception as the check above.
            allSubjectSchemaBean = sessionSubjectSchemaCache.getSessionCache(subjectId, e -> subjectSchemaPersistence.get(subjectId).orElseThrow(() -> new AIPreloadSubjectNotExistException(subjectId)));
        } else {
            allSubjectSchemaBean = getSubjectSchemaWithoutPreload();
        }
        // 根据当前用户权限初筛选下schema字段
        subjectSchemaBean = BIAdaptUtils.filterAuthorizedFields(allSubjectSchemaBean, userAuthority);
    }

    /**
     * 非预加载主题
     *
     * @return SubjectSchemaBean
     */
    private SubjectSchemaBean getSubjectSchemaWithoutPreload() {
        try {
            // Held across the memory checks, load, sizing and AI upload, so concurrent sessions
            // opening non-preloaded subjects wait here in turn.
            LOAD_SCHEMA_LOCK.lock();
            // Checked before the schema is read. checkUsedMemory below is then checked against the
            // measured size of what was actually loaded.
            conversationMemoryChecker.checkMemoryLimit();
            // Loaded with admin authority so the full schema is obtained; per-user trimming
            // happens afterwards in loadSubjectSchema.
            SubjectSchemaBean allSubjectSchemaBean = conversationSubjectService.loadAllSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
            long expectedMemory = ConversationMemoryEstimator.calculateObjectSize(allSubjectSchemaBean);
            memoryManager.checkUsedMemory(expectedMemory);
            residentMemorySize = expectedMemory;
            // The AI side receives the unfiltered schema together with the user's authority, chat
            // session id and AI function.
            aiSchemaService.loadSubjectSchema(allSubjectSchemaBean, userAuthority, chatSessionId, aiFunction);
            return allSubjectSchemaBean;
        } finally {
            LOAD_SCHEMA_LOCK.unlock();
        }
    }

    /**
     * DC subjects take their field configs from the user-level preload config; every other subject
     * looks them up by its own id.
     */
    protected void getPreLoadFieldConfigDTOS() {
        // DC主题配置
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            PreloadConfigDTO subjectPreLoadConfig = preloadService.getSubjectPreLoadConfig(userAuthority);
            preLoadFieldConfigDTOs = subjectPreLoadConfig.getDcFieldPreloadConfigList();
        } else {
            // 普通主题配置
            preLoadFieldConfigDTOs = preloadService.getPreLoadFieldConfigDTOs(subjectId);
        }
    }

    private void getReportPool() {
        // Uses the already-filtered schema, so only tables and DC transfer models behind
        // authorized fields are included. The last argument is passed as null.
        reportPool = conversationSubjectService.getReportPool(subjectId, userAuthority, subjectSchemaBean.findAllTableIds(), subjectSchemaBean.findAllDCTransferModelIds(), null);
    }
}
