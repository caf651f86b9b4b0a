/*
 * Keeps the data-center preload selection (metric, dimension and package nodes, plus per-field
 * preload settings) in repositories, and keeps the AI subject schema in step with it. Each save
 * replaces the stored rows with the given list and deletes ids that are no longer in it. Reads
 * filter nodes by the caller's authority and then add names and locations. Publish and unpublish
 * events for dimensions and indexes run on one background thread, which rebuilds the schema for
 * the changed node, caches it per subject and asks the AI schema service to preload it. Item
 * counts expand packages recursively, and a "__root_group__" node stands for the whole package
 * tree.
 */
package com.solberix.plugin.conversation.dc.impl;

import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.burger.api.response.configuration.model.BaseResponseBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.PackageCell;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.api.service.conf.FinePackageService;
import com.solberix.common.api.vo.item.BaseItemVO;
import com.solberix.common.api.vo.pack.FinePackageTreeVO;
import com.solberix.common.api.vo.pack.FinePackageVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.impl.service.publish.event.PublishEvent;
import com.solberix.data.fusion.api.vo.dimension.FineDimensionVO;
import com.solberix.data.fusion.api.vo.index.FineIndexVO;
import com.solberix.plugin.conversation.bean.dc.DCPreloadNodeBean;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.DCCondition;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dc.DCPackageService;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectDTO;
import com.solberix.plugin.conversation.dto.PreloadDCNodeDTO;
import com.solberix.plugin.conversation.dto.preload.MetricDataFormatDTO;
import com.solberix.plugin.conversation.repository.DCPreloadNodeRepo;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.provider.api.dc.DcIndexDimensionProvider;
import com.solberix.provider.api.dc.DcIndexDimensionProviderFactory;
import com.solberix.provider.api.dc.structure.LocationInfo;
import com.solberix.service.StableManager;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

@AutoBind
@Conditional(DCCondition.class)
public class FineDCPreloadService implements DCPreloadService {
    /**
     * Upper bound on distinct dimensions one save may select, counted after packages are expanded;
     * 200 passes and 201 is rejected.
     */
    private static final int DC_DIMENSION_COUNT_THRESHOLD = 200;
    private final DCPreloadNodeRepo preloadNodeRepo = ConversationContext.getBean(DCPreloadNodeRepo.class);
    private final PreloadFieldConfigRepo preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);
    private final ConversationAISchemaService aiSchemaService = ConversationContext.getBean(ConversationAISchemaService.class);
    private final DcIndexDimensionProvider dcProvider = DcIndexDimensionProviderFactory.getProvider();
    private final DCPackageService dcPackageService = ConversationContext.getBean(DCPackageService.class);
    private final FinePackageService finePackageService = StableManager.getContext().getBean(FinePackageService.class);
    private final PackageCell packageCell = CellManager.getCell().packageCell();
    /**
     * The cast requires the SCHEMA cache to be a SessionSubjectSchemaCache; any other cache type
     * makes construction fail with a ClassCastException.
     */
    private final SessionSubjectSchemaCache subjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();
    private final NodePublishListener nodePublishListener = new NodePublishListener();
    private final NodeUnPublishListener nodeUnPublishListener = new NodeUnPublishListener();
    /**
     * With a single worker thread, event-driven schema updates run one at a time in submission
     * order and never block the thread that dispatches the event.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Registering here means each instance receives publish events as soon as it is built;
     * stopListener must be called to detach the listeners and end the worker thread.
     */
    public FineDCPreloadService() {
        setupListener();
    }

    private void setupListener() {
        EventDispatcher.listen(new PublishEvent[] {PublishEvent.DIMENSION_PUBLISH, PublishEvent.INDEX_PUBLISH}, nodePublishListener);
        EventDispatcher.listen(new PublishEvent[] {PublishEvent.DIMENSION_UN_PUBLISH, PublishEvent.INDEX_UN_PUBLISH}, nodeUnPublishListener);
    }

    @Override
    public void stopListener() {
        EventDispatcher.stopListen(nodePublishListener);
        EventDispatcher.stopListen(nodeUnPublishListener);
        // shutdown lets queued schema updates finish but refuses new tasks, which is why the
        // listeners are detached first.
        executorService.shutdown();
    }

    @Override
    public void save(List<PreloadDCNodeDTO> preloadNodes) {
        // The limit is checked before any repository change, so an over-limit request leaves the
        // stored nodes as they were.
        int dimensionCount = getItemCount(preloadNodes, "Dimension");
        if (dimensionCount > DC_DIMENSION_COUNT_THRESHOLD) {
            throw new RuntimeException("维度数量超出上限");
        }
        Set<String> nodeIds = preloadNodes.stream().map(PreloadDCNodeDTO::getId).collect(Collectors.toSet());
        // Stored ids missing from the request are deleted: stored {A, B, C} with request {B, D}
        // removes A and C, then B and D are saved.
        Set<String> removeNodeIds = preloadNodeRepo.getAll()
                .stream().map(DCPreloadNodeBean::getNodeId)
                .filter(n -> !nodeIds.contains(n))
                .collect(Collectors.toSet());
        preloadNodeRepo.remove(removeNodeIds);

        List<DCPreloadNodeBean> nodeBeans = preloadNodes.stream()
                .map(n -> new DCPreloadNodeBean(n.getId(), n.getType())).collect(Collectors.toList());
        preloadNodeRepo.save(nodeBeans);
    }

    @Override
    public void saveFieldConfig(List<PreLoadFieldConfigDTO> preLoadFieldConfigs) {
        Set<String> fieldIds = preLoadFieldConfigs.stream().map(PreLoadFieldConfigDTO::getFieldId).collect(Collectors.toSet());
        // Every data-center field config is filed under the fixed subject id
        // "QA_DATA_CENTER_SUBJECT_ID", so only that subject's fields are compared and pruned.
        Set<String> removeFieldIds = preloadFieldConfigRepo.getBySubjectId("QA_DATA_CENTER_SUBJECT_ID")
                .stream().map(PreloadFieldConfigBean::getFieldId)
                .filter(n -> !fieldIds.contains(n))
                .collect(Collectors.toSet());
        preloadFieldConfigRepo.remove(removeFieldIds);

        // Each DTO becomes one bean under the same fixed subject id; a null metric data format
        // stays null instead of being converted.
        List<PreloadFieldConfigBean> fieldConfigEntities = preLoadFieldConfigs
                .stream().map(c -> new PreloadFieldConfigBean("QA_DATA_CENTER_SUBJECT_ID",
                        c.getTableId(),
                        c.getFieldId(),
                        c.isLoadEnum(),
                        c.getFieldPreloadType(),
                        c.getDataLengthLimit(),
                        c.getMetricDataFormat() == null ? null : MetricDataFormatDTO.toBean(c.getMetricDataFormat()),
                        c.isFuzzMatch()))
                .collect(Collectors.toList());

        preloadFieldConfigRepo.save(fieldConfigEntities);
    }

    @Override
    public List<PreLoadFieldConfigDTO> getFieldConfigs() {
        // Reverse of saveFieldConfig; note that the DTO constructor takes the preload type before
        // the load-enum flag, the opposite of the bean constructor.
        return preloadFieldConfigRepo.getBySubjectId("QA_DATA_CENTER_SUBJECT_ID")
                .stream()
                .map(c -> new PreLoadFieldConfigDTO(c.getTableId(),
                        c.getFieldId(),
                        c.getFieldPreloadType(),
                        c.getLoadEnum(),
                        c.getDataLengthLimit(),
                        c.getDataFormat() == null ? null : MetricDataFormatDTO.fromBean(c.getDataFormat()),
                        c.isFuzzMatch()))
                .collect(Collectors.toList());
    }

    @Override
    public List<PreloadDCNodeDTO> getPreloadNodes(UserAuthority userAuthority) {
        // The authority filter runs first, so name and path lookups happen only for visible nodes;
        // a stored node with an unknown type throws IllegalArgumentException.
        List<PreloadDCNodeDTO> nodes = getPreloadNodeFromDB().stream()
                .filter(n -> checkAuthority(userAuthority, n.getType(), n.getId()))
                .collect(Collectors.toList());
        // A name is null when its metric, dimension or package no longer exists, while a failed
        // path lookup is wrapped in a RuntimeException and aborts the whole call.
        nodes.forEach(n -> n.setName(getNodeName(n.getType(), n.getId())));
        nodes.forEach(n -> n.setPath(getNodePath(n.getType(), n.getId())));
        return nodes;
    }

    @Override
    public void removePreloadNode(PreloadDCNodeDTO preloadDCNodeDTO) {
        preloadNodeRepo.remove(preloadDCNodeDTO.getId());
    }

    @Override
    public int getPreloadDimensionCount(UserAuthority userAuthority) {
        List<PreloadDCNodeDTO> preloadNodes = getPreloadNodeFromDB();
        // Goes through getItemCount, so stored packages and the root group are expanded into their
        // individual dimensions.
        return getItemCount(preloadNodes, "Dimension");
    }

    @Override
    public int getPreloadMetricCount(UserAuthority userAuthority) {
        List<PreloadDCNodeDTO> preloadNodes = getPreloadNodeFromDB();
        return getItemCount(preloadNodes, "Metric");
    }

    @Override
    public void refreshSchema() {
        //获取数据中心最新的schema，并更新缓存
        try {
            // The schema is built with admin authority, so it covers every preloaded node whoever
            // triggers the refresh.
            SubjectSchemaBean subjectSchemaBean = dcManageService.constructSubjectSchema(UserAuthorityUtil.constructAdminAuthority());
            // The cache is updated before the AI preload, so if preloading fails the cache already
            // holds the new schema while the caller gets a RuntimeException.
            subjectSchemaCache.putSessionCache(subjectSchemaBean.getSubjectId(), subjectSchemaBean);
            PreLoadSubjectDTO preLoadSubjectDTO = new PreLoadSubjectDTO();
            preLoadSubjectDTO.setSubjectId(subjectSchemaBean.getSubjectId());
            aiSchemaService.preloadSubjectSchemas(Collections.singletonList(subjectSchemaBean), Collections.singletonList(preLoadSubjectDTO));
            FineLoggerFactory.getLogger().info("Refresh DC schema successful");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Refresh DC schema error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Metrics and dimensions are checked as authority points and packages as packs; an unknown
     * type throws, and a null type throws NullPointerException from the string switch.
     */
    private boolean checkAuthority(UserAuthority userAuthority, String nodeType, String nodeId) {
        switch (nodeType) {
            case "Metric":
                return userAuthority.isAvailablePoint(PointNode.index(nodeId));
            case "Dimension":
                return userAuthority.isAvailablePoint(PointNode.dimension(nodeId));
            case "Package":
                return userAuthority.isAvailablePack(PackNode.pack(nodeId));
            default:
                throw new IllegalArgumentException("Unsupported node type: " + nodeType);
        }
    }

    /**
     * Each lookup returns an empty Optional for a missing item, which becomes null; any exception,
     * including an unsupported type, is rethrown wrapped in a RuntimeException.
     */
    private String getNodeName(String nodeType, String nodeId) {
        try {
            switch (nodeType) {
                case "Metric":
                    Optional<FineIndexVO> indexInfoOptional = CellManager.getCell().indexCell().getIndex(nodeId);
                    if (indexInfoOptional.isPresent()) {
                        FineIndexVO indexInfo = indexInfoOptional.get();
                        return indexInfo.getName();
                    }
                    return null;
                case "Dimension":
                    Optional<FineDimensionVO> dimensionOptional = CellManager
                            .getCell()
                            .dimensionCell()
                            .getDimension(nodeId);
                    if (dimensionOptional.isPresent()) {
                        FineDimensionVO fineDimensionVO = dimensionOptional.get();
                        return fineDimensionVO.getName();
                    }
                    return null;
                case "Package":
                    Optional<FinePackageVO> packageOptional = CellManager.getCell().packageCell().getPackage(nodeId);
                    if (packageOptional.isPresent()) {
                        FinePackageVO finePackageVO = packageOptional.get();
                        return finePackageVO.getName();
                    }
                    return null;
                default:
                    throw new IllegalArgumentException("Unsupported node type: " + nodeType);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Metrics and dimensions are located through the provider and packages through
     * dcPackageService; errors are logged and then rethrown wrapped.
     */
    @Override
    public LocationInfo[] getNodePath(String nodeType, String nodeId) {
        try {
            switch (nodeType) {
                case "Metric":
                    return dcProvider.getIndexLocation(nodeId);
                case "Dimension":
                    return dcProvider.getDimensionLocation(nodeId);
                case "Package":
                    return dcPackageService.getPackageLocations(nodeId);
                default:
                    throw new IllegalArgumentException("Unsupported node type: " + nodeType);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get DC preload node path error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles dimension and index publish events, and refreshes the schema only when
     * dcPackageService.preloadNodeContains matches the published id against the stored preload
     * node ids.
     */
    private class NodePublishListener extends Listener<String> {

        @Override
        public void on(Event event, String nodeId) {
            executorService.submit(() -> {
                try {
                    // The stored ids are read inside the task rather than at event time, so a save
                    // queued earlier on the same thread is already visible.
                    Set<String> preloadNodes = preloadNodeRepo.getAll().stream().map(DCPreloadNodeBean::getNodeId).collect(Collectors.toSet());
                    // Only INDEX_PUBLISH marks the node as an index; DIMENSION_PUBLISH gives
                    // false.
                    boolean isIndex = event == PublishEvent.INDEX_PUBLISH;
                    if (dcPackageService.preloadNodeContains(nodeId, preloadNodes, isIndex)) {
                        //更新当前schema并更新缓存
                        SubjectSchemaBean subjectSchemaBean = dcManageService.updateSpecificFields(Collections.singletonList(nodeId), Collections.emptyList(), UserAuthorityUtil.constructAdminAuthority());
                        subjectSchemaCache.putSessionCache(subjectSchemaBean.getSubjectId(), subjectSchemaBean);
                        PreLoadSubjectDTO preLoadSubjectDTO = new PreLoadSubjectDTO();
                        preLoadSubjectDTO.setSubjectId(subjectSchemaBean.getSubjectId());
                        aiSchemaService.preloadSubjectSchemas(Collections.singletonList(subjectSchemaBean), Collections.singletonList(preLoadSubjectDTO));
                    }
                } catch (Exception e) {
                    // Errors are logged and swallowed so the worker thread keeps running; the
                    // event is not retried.
                    FineLoggerFactory.getLogger().error("Update DC publish node error:", e);
                }
            });
        }
    }

    /**
     * Unlike publish, no preload membership check is made: every unpublish event passes its id as
     * the second list and then caches and preloads the result.
     */
    private class NodeUnPublishListener extends Listener<String> {

        @Override
        public void on(Event event, String nodeId) {
            executorService.submit(() -> {
                try {
                    SubjectSchemaBean subjectSchemaBean = dcManageService.updateSpecificFields(Collections.emptyList(), Collections.singletonList(nodeId), UserAuthorityUtil.constructAdminAuthority());
                    subjectSchemaCache.putSessionCache(subjectSchemaBean.getSubjectId(), subjectSchemaBean);
                    PreLoadSubjectDTO preLoadSubjectDTO = new PreLoadSubjectDTO();
                    preLoadSubjectDTO.setSubjectId(subjectSchemaBean.getSubjectId());
                    aiSchemaService.preloadSubjectSchemas(Collections.singletonList(subjectSchemaBean), Collections.singletonList(preLoadSubjectDTO));
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("Update DC unpublish node error:", e);
                }
            });
        }
    }
    /**
     * Name and path are left null here; getPreloadNodes fills them in after the authority filter.
     */
    private List<PreloadDCNodeDTO> getPreloadNodeFromDB() {
        return preloadNodeRepo.getAll()
                .stream()
                .map(n -> new PreloadDCNodeDTO(n.getNodeId(), null, n.getNodeType(), null))
                .collect(Collectors.toList());
    }

    /**
     * Counts distinct ids, so a dimension selected both directly and through a package counts
     * once: nodes {dimension d1, package P holding d1 and d2} give {d1, d2}, a count of 2.
     */
    @Override
    public int getItemCount(List<PreloadDCNodeDTO> preloadNodes, String nodeType) {
        // If any node is the root group, the whole package tree is counted and the other entries
        // are ignored.
        if (preloadNodes.stream().anyMatch(n -> StringUtils.equals(n.getId(), "__root_group__"))) {
            return getRootGroupNodes(nodeType).size();
        }
        // The type filter drops other kinds, so metric nodes add nothing to a dimension count.
        Set<String> itemIds = preloadNodes.stream()
                .filter(n -> StringUtils.equals(n.getType(), nodeType))
                .map(PreloadDCNodeDTO::getId)
                .collect(Collectors.toSet());
        // Each selected package adds all items of the requested type from it and from its nested
        // folders.
        preloadNodes.stream()
                .filter(n -> StringUtils.equals(n.getType(), "Package"))
                .forEach(n -> itemIds.addAll(getItemCountInPackage(n.getId(), nodeType)));
        return itemIds.size();
    }

    /**
     * Collects the ids of available dimensions or indexes in one folder, then recurses into each
     * subfolder, so the recursion depth equals the folder nesting.
     */
    private Set<String> getItemCountInPackage(String packId, String nodeType) {
        try {
            Set<String> items = new HashSet<>();
            // requireNonNull fails fast with a NullPointerException if no package service bean was
            // found in the context.
            SimpleFolderBean folderBean = Objects.requireNonNull(finePackageService)
                    .getFolderFullInfo(packId, UserAuthorityUtil.constructAdminAuthority());
            if (StringUtils.equals(nodeType, "Dimension")) {
                items.addAll(folderBean.getDimensions()
                        .getAvailableDimensions()
                        .stream()
                        .map(BaseResponseBean::getId)
                        .collect(Collectors.toSet()));
            } else if (StringUtils.equals(nodeType, "Metric")) {
                items.addAll(folderBean.getIndexes()
                        .getAvailableIndexes()
                        .stream()
                        .map(BaseResponseBean::getId)
                        .collect(Collectors.toSet()));
            } else {
                throw new IllegalArgumentException("Unsupported node type: " + nodeType);
            }
            for (SimpleFolderBean folder : folderBean.getFolders()) {
                items.addAll(getItemCountInPackage(folder.getId(), nodeType));
            }
            return items;
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Get DC preload node item count error:", e);
            throw new RuntimeException(e);
        }
    }

    private Set<String> getRootGroupNodes(String nodeType) {
        Set<String> nodeIds = new HashSet<>();
        try {
            // Uses the admin view of the tree; an empty Optional gives an empty set and so a count
            // of 0.
            Optional<FinePackageTreeVO> packageTree = packageCell.getPackageTree(UserAuthorityUtil.constructAdminAuthority());
            if (packageTree.isPresent()) {
                FinePackageTreeVO finePackageTreeVO = packageTree.get();
                nodeIds.addAll(getItemInPackage(finePackageTreeVO, nodeType));
            }
            return nodeIds;
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A tree node without a vo adds nothing itself, but its child trees are still walked; a type
     * other than Dimension or Metric returns an empty set instead of throwing.
     */
    private Set<String> getItemInPackage(FinePackageTreeVO packageTreeVO, String nodeType) {
        Set<String> items = new HashSet<>();
        FinePackageVO vo = packageTreeVO.getVo();
        if (vo != null && StringUtils.equals(nodeType, "Dimension")) {
            items.addAll(vo.getChildDimensionItems()
                    .stream()
                    .map(BaseItemVO::getId)
                    .collect(Collectors.toSet()));
        } else if (vo != null && StringUtils.equals(nodeType, "Metric")) {
            items.addAll(vo.getChildIndexItems()
                    .stream()
                    .map(BaseItemVO::getId)
                    .collect(Collectors.toSet()));
        }

        for (FinePackageTreeVO childTree : packageTreeVO.getChildTrees()) {
            items.addAll(getItemInPackage(childTree, nodeType));
        }
        return items;
    }
}
