/*
 * Assembles the per-subject session info for a conversation by running a fixed sequence of loads
 * in build(): schema, word index matcher, domain questions, report pool, then preload field
 * settings. Subjects in the preload repository take their schema and index from session caches
 * backed by persistence. Other subjects are loaded from the subject service, sized against the
 * memory manager, and registered with the AI schema service. Later steps read the
 * authority-filtered schema that the first step stores in a field, so the order in build()
 * matters. For non-preload subjects, schema loads and index builds are each serialized across all
 * instances by a static lock, and their sizes add up to the resident memory figure passed to the
 * session info.
 */
package com.solberix.plugin.conversation.session.builder;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.dto.preload.SubjectPreloadConfigDTO;
import com.solberix.plugin.conversation.exception.session.AIPreloadSubjectNotExistException;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.persist.WordIndexPersistence;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.session.cache.SessionWordIndexCache;
import com.solberix.plugin.conversation.session.index.SubjectWordIndexManager;
import com.solberix.plugin.conversation.session.index.matcher.RecommendWordMatcher;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryChecker;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryManager;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.util.BIAdaptUtils;
import com.solberix.plugin.conversation.util.ConversationMemoryEstimator;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class FineConversationSubjectSessionInfoBuilder implements ConversationSubjectSessionInfoBuilder {


    /**
     * 加载数据表结构缓存
     */
    protected final SessionSubjectSchemaCache sessionSubjectSchemaCache =
            (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();

    /**
     * 加载数据表持久化缓存
     */
    protected final SchemaPersistence subjectSchemaPersistence =
            (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();

    /**
     * 预加载的数据表获取
     */
    protected final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);

    /**
     * AI 对话Connector
     */
    protected final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    /**
     * AI 表结构服务
     */
    protected final ConversationAISchemaService aiSchemaService = ConversationContext.getBean(ConversationAISchemaService.class);

    /**
     * 默认的subjectService
     */
    protected final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);

    /**
     * 加载数据表索引缓存
     */
    protected final SessionWordIndexCache sessionWordIndexCache = (SessionWordIndexCache) ConversationSessionCacheManager.INDEX.getCache();

    /**
     * 加载数据表索引持久化缓存
     */
    protected final WordIndexPersistence subjectIndexPersistence = (WordIndexPersistence) ConversationPersistenceManager.INDEX.getPersistence();

    /**
     * 获取配置的服务
     */
    protected final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    /**
     * 索引匹配器获取
     */
    protected final SubjectWordIndexManager subjectWordIndexManager = ConversationContext.getBean(SubjectWordIndexManager.class);

    /**
     * 预加载配置服务
     */
    protected final SubjectPreloadService subjectPreloadService = ConversationContext.getBean(SubjectPreloadService.class);
    /**
     * 检查内存
     */
    protected final ConversationMemoryChecker conversationMemoryChecker = ConversationContext.getBean(ConversationMemoryChecker.class);
    private final ConversationMemoryManager memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);
    /**
     * Static, so across every builder instance only one non-preload schema load runs at a time.
     * The index lock is a separate object, so a schema load for one subject can overlap an index
     * build for another.
     */
    private final static ReentrantLock LOAD_INDEX_LOCK = new ReentrantLock();
    private final static ReentrantLock LOAD_SCHEMA_LOCK = new ReentrantLock();
    private final String subjectId;
    private final String chatSessionId;

    //用户权限
    protected final UserAuthority userAuthority;
    /**
     * 预置分析配置信息
     */
    private final List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS;
    /**
     * Only passed through to the built session info; nothing else in this class reads it.
     */
    private final PreloadSubjectBean preloadSubjectBean;
    /**
     * 权限过滤后的Schema
     */
    private SubjectSchemaBean subjectSchemaBean;

    /**
     * Stays null if loadSubjectWordIndexMatcher fails, because that method logs any exception and
     * does not rethrow it.
     */
    protected RecommendWordMatcher recommendWordMatcher;
    /**
     * 领域问题
     */
    protected List<DomainQuestionBean> domainQuestionBeans;
    /**
     * 预加载的字段
     */
    protected List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs;
    /**
     * AI中已存在的subjectId
     */
    protected List<String> existSubjectIdsInAI;
    /**
     * 对应Subject的报告
     */
    protected FineReportPool reportPool;

    /**
     * For a non-preload subject this is the schema estimate plus the index size, for example
     * 2,000,000 + 500,000 = 2,500,000. It stays 0 for preload subjects, whose schema and index
     * come from caches.
     */
    private long residentMemorySize;

    /**
     * Forwarded to the AI schema load and to every cut call in cutDomainQuestions.
     */
    protected AIFunction aiFunction;

    /**
     * 构造函数
     *
     * @param subjectId              主题id
     * @param userAuthority          用户权限
     * @param chatSessionId          会话id
     * @param preLoadFieldConfigDTOS 预置分析配置信息
     * @param preloadSubjectBean     预加载主题
     * @param existSubjectIdsInAI    AI中已存在的subjectId
     */
    public FineConversationSubjectSessionInfoBuilder(String subjectId, UserAuthority userAuthority, String chatSessionId,
                                                     List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS,
                                                     PreloadSubjectBean preloadSubjectBean,
                                                     List<String> existSubjectIdsInAI) {
        // Delegates with AIFunction.CONVERSATION as the function.
        this(subjectId,userAuthority,chatSessionId,preLoadFieldConfigDTOS,preloadSubjectBean,existSubjectIdsInAI, AIFunction.CONVERSATION);
    }

    /**
     * Only stores the arguments; no schema, index or report loading happens until build() is
     * called.
     */
    public FineConversationSubjectSessionInfoBuilder(String subjectId,
                                                     UserAuthority userAuthority,
                                                     String chatSessionId,
                                                     List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS,
                                                     PreloadSubjectBean preloadSubjectBean,
                                                     List<String> existSubjectIdsInAI,
                                                     AIFunction aiFunction) {
        this.subjectId = subjectId;
        this.chatSessionId = chatSessionId;
        this.userAuthority = userAuthority;
        this.preLoadFieldConfigDTOS = preLoadFieldConfigDTOS;
        this.existSubjectIdsInAI = existSubjectIdsInAI;
        this.preloadSubjectBean = preloadSubjectBean;
        this.aiFunction=aiFunction;
    }

    /**
     * Each step fills a field that is then handed to the session info. The schema step must come
     * first, because the non-preload index build and getReportPool both read subjectSchemaBean. An
     * exception from the schema step, such as AIPreloadSubjectNotExistException, aborts the whole
     * build, while index failures are only logged and the build continues.
     */
    @Override
    public ConversationSubjectSessionInfo build() {
        //加载表结构
        loadSubjectSchema();
        //加载表索引
        loadSubjectWordIndexMatcher();
        //加载领域问题
        cutDomainQuestions();
        //加载报告
        getReportPool();
        //加载预置分析配置
        getPreLoadFieldConfigDTOS();
        return new FineConversationSubjectSessionInfo(subjectId,
                preLoadFieldConfigDTOs,
                recommendWordMatcher,
                subjectSchemaBean,
                domainQuestionBeans,
                reportPool,
                residentMemorySize,
                preloadSubjectBean);
    }

    /**
     * 加载表结构
     */
    protected void loadSubjectSchema() {
        // Holds the unfiltered schema from either path. Only the copy filtered by userAuthority is
        // kept in subjectSchemaBean, which the non-preload index build and the report pool then
        // read.
        SubjectSchemaBean allSubjectSchemaBean;
        List<String> preloadSubjectIds = preloadSubjectRepo.getSubjectIds();
        // A subject in the preload list but absent from existSubjectIdsInAI is rejected before any
        // cache access.
        if (preloadSubjectIds.contains(subjectId)) {
            if (!existSubjectIdsInAI.contains(subjectId)) {
                throw new AIPreloadSubjectNotExistException(subjectId);
            } else {
                // The session cache calls the loader only on a miss. The loader reads persistence
                // and throws the same exception when nothing is stored, so a preload schema is
                // never built here.
                allSubjectSchemaBean = sessionSubjectSchemaCache.getSessionCache(subjectId,
                        e -> subjectSchemaPersistence.get(subjectId).orElseThrow(() ->
                                new AIPreloadSubjectNotExistException(subjectId)));
            }
        } else {
            allSubjectSchemaBean = getSubjectSchemaWithoutPreload();
        }
        //权限过滤
        subjectSchemaBean = BIAdaptUtils.filterAuthorizedFields(allSubjectSchemaBean, userAuthority);
    }

    /**
     * 加载非预置的数据表
     *
     * @return 获取表结构并且告知AI
     */
    private SubjectSchemaBean getSubjectSchemaWithoutPreload() {
        try {
            // The memory limit is checked before the load starts, so an over-limit state stops it
            // before the subject service is called.
            LOAD_SCHEMA_LOCK.lock();
            conversationMemoryChecker.checkMemoryLimit();
            // Loads with admin authority so every field is present. The user's filtering happens
            // afterwards in loadSubjectSchema, while the AI schema service below receives the
            // user's own authority.
            SubjectSchemaBean allSubjectSchemaBean = conversationSubjectService.loadAllSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
            // The estimate is checked with the memory manager before the schema reaches the AI
            // service. It is assigned rather than added to residentMemorySize because it is the
            // first contribution in build().
            long expectedMemory = ConversationMemoryEstimator.calculateObjectSize(allSubjectSchemaBean);
            memoryManager.checkUsedMemory(expectedMemory);
            residentMemorySize = expectedMemory;
            aiSchemaService.loadSubjectSchema(allSubjectSchemaBean, userAuthority, chatSessionId, aiFunction);
            return allSubjectSchemaBean;
        } finally {
            LOAD_SCHEMA_LOCK.unlock();
        }
    }


    /**
     * 加载表索引
     */
    protected void loadSubjectWordIndexMatcher() {
        // Any exception from either path, including AIPreloadSubjectNotExistException thrown
        // inside the rebuild, is caught and logged below. recommendWordMatcher is then left unset
        // while build() goes on.
        try {
            List<String> preloadSubjectIds = preloadSubjectRepo.getSubjectIds();
            SubjectWordIndexBean subjectIndexBean;
            if (preloadSubjectIds.contains(subjectId)) {
                // On a miss in both cache and persistence, the index is rebuilt from the unfiltered
                // schema and persisted, so later sessions read it from persistence.
                subjectIndexBean = sessionWordIndexCache.getSessionCache(subjectId, e -> subjectIndexPersistence.get(subjectId).orElseGet(() -> {
                    FineLoggerFactory.getLogger().info("Can not find subject index in cache, rebuilding ...");
                    // 持久化中没有索引时重新构建并保存
                    List<TableAliasesDTO> subjectAliases = conversationConfigService.getTableAliasesWithoutName(subjectId);
                    // Reads the unfiltered schema through the same cache and persistence as
                    // loadSubjectSchema, so the persisted index does not depend on the current
                    // user's authority.
                    SubjectSchemaBean allSubjectSchemaBean = sessionSubjectSchemaCache.getSessionCache(subjectId,
                            k -> subjectSchemaPersistence.get(subjectId).orElseThrow(() ->
                                    new AIPreloadSubjectNotExistException(subjectId)));
                    // Unlike the non-preload build, this passes false and the constructor's
                    // preLoadFieldConfigDTOS. That is a different list from the
                    // preLoadFieldConfigDTOs field that build() fills later.
                    SubjectWordIndexBean newSubjectIndexBean = subjectWordIndexManager.buildSubjectWordIndex(allSubjectSchemaBean,
                            subjectAliases, WordIndexType.DEFAULT, false,preLoadFieldConfigDTOS);
                    subjectIndexPersistence.persist(newSubjectIndexBean, subjectId);
                    return newSubjectIndexBean;
                }));
            } else {
                subjectIndexBean = getSubjectIndexWithoutPreload();
            }
            // Uses the type stored on the index itself, whether the index came from cache,
            // persistence or a fresh build.
            recommendWordMatcher = subjectWordIndexManager.getSubjectWordIndexMatcher(subjectIndexBean, subjectIndexBean.getWordIndexType());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get preload subject word index error, subject id is : " + subjectId, e);
        }
    }

    @NotNull
    private SubjectWordIndexBean getSubjectIndexWithoutPreload() {
        // Builds from the authority-filtered subjectSchemaBean, so loadSubjectSchema must have run
        // first. Unlike the preload path, the result is not persisted or cached here.
        try {
            LOAD_INDEX_LOCK.lock();
            conversationMemoryChecker.checkMemoryLimit();

            List<TableAliasesDTO> subjectAliases = conversationConfigService.getTableAliasesWithoutName(subjectId);
            SubjectWordIndexBean subjectIndexBean = subjectWordIndexManager.buildSubjectWordIndex(subjectSchemaBean,
                    subjectAliases, WordIndexType.DEFAULT, true, Collections.emptyList());
            // The size is read before memoryManager.restrictive is called on the index. That same
            // value is then checked against used memory and added to residentMemorySize.
            long indexSize = subjectIndexBean.getIndexSize();
            memoryManager.restrictive(subjectIndexBean);
            memoryManager.checkUsedMemory(indexSize);
            // Adds to the schema estimate assigned in getSubjectSchemaWithoutPreload; a
            // 2,000,000-byte schema and a 500,000-byte index give 2,500,000.
            residentMemorySize += indexSize;
            return subjectIndexBean;
        } finally {
            LOAD_INDEX_LOCK.unlock();
        }
    }

    /**
     * 加载领域问题
     */
    protected void cutDomainQuestions() {
        // Keys are template questions and values are their similar questions, looked up by the
        // standard form of the subject id. Entries with a null or empty key are dropped. For
        // example, a map holding "sales by month" with two similar questions plus an empty key
        // yields one DomainQuestionBean and three cut calls.
        Map<String, List<String>> domainQuestions = conversationConfigService.getDomainQuestions(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        domainQuestionBeans = domainQuestions.entrySet().stream()
                .filter(entry -> !StringUtils.isEmpty(entry.getKey()))
                .map(entry -> {
                    // Recomputed for each entry, giving the same value as the lookup key above.
                    String standardSubjectId = ConversationSubjectUtil.getStandardSubjectId(subjectId);
                    // 获取领域问题模板的问题切分结果
                    QuerySentence sentenceDTO = aiConnector.cut(QuerySentence.createSimpleSentence(entry.getKey(), standardSubjectId), Collections.emptyList(), chatSessionId, standardSubjectId,aiFunction);
                    List<QuerySentence> sentenceDTOS = entry.getValue().stream().map(question -> {
                        QuerySentence sentence = aiConnector.cut(QuerySentence.createSimpleSentence(question, standardSubjectId), Collections.emptyList(), chatSessionId, standardSubjectId,aiFunction);
                        // 相似问不可以编辑
                        sentence.setEditable(false);
                        return sentence;
                    }).collect(Collectors.toList());
                    // Pairs the cut template with its cut similar questions, in the map's
                    // iteration order.
                    return new DomainQuestionBean(sentenceDTO, sentenceDTOS);
                }).collect(Collectors.toList());
    }

    /**
     * 获取预置分析的配置
     */
    protected void getPreLoadFieldConfigDTOS() {
        // DC subjects use the DC field list from a config fetched by user authority; other
        // subjects are looked up by their own id. The result goes to the session info and is
        // separate from the constructor's list used for the index rebuild.
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            SubjectPreloadConfigDTO subjectPreLoadConfig = subjectPreloadService.getSubjectPreLoadConfig(userAuthority);
            preLoadFieldConfigDTOs = subjectPreLoadConfig.getDcFieldPreloadConfigList();
        } else {
            preLoadFieldConfigDTOs = subjectPreloadService.getPreLoadFieldConfigDTOs(subjectId);
        }
    }

    /**
     * 获取用户可查看的分析报告
     */
    private void getReportPool() {
        // Table and model ids come from the authority-filtered schema, so loadSubjectSchema must
        // have set subjectSchemaBean before this runs. The last argument is passed as null.
        reportPool = conversationSubjectService.getReportPool(subjectId, userAuthority,
                subjectSchemaBean.findAllTableIds(), subjectSchemaBean.findAllModelIds(), null);
    }
}
