/*
 * Keeps the set of data-center metrics, dimensions and packages chosen for conversation preload,
 * along with their per-field settings, and keeps the conversation subject schema in step with
 * publishing. The constructor registers two listeners for publish and unpublish events. They hand
 * the work to a single-thread executor, and stopListener unregisters them and shuts that executor
 * down. refreshSchema and both listeners follow the same sequence: build a schema with admin
 * authority, put it in the session cache, preload it into the AI schema service, then rebuild
 * field relations. Item counts expand selected packages recursively, and a root-group id expands
 * to the whole package tree.
 */
package com.solberix.plugin.conversation.dc.impl;

import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.burger.api.response.configuration.model.BaseResponseBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.api.service.conf.FinePackageService;
import com.solberix.common.api.vo.item.BaseItemVO;
import com.solberix.common.api.vo.pack.FinePackageTreeVO;
import com.solberix.common.api.vo.pack.FinePackageVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.exception.conf.pack.FinePackageAbsentException;
import com.solberix.common.impl.service.publish.event.PublishEvent;
import com.solberix.data.fusion.api.vo.dimension.FineDimensionVO;
import com.solberix.data.fusion.api.vo.index.FineIndexVO;
import com.solberix.plugin.conversation.bean.dc.DCPreloadNodeBean;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.DCCondition;
import com.solberix.plugin.conversation.dc.DCFieldRelationService;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dc.DCPackageService;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreloadDCNodeDTO;
import com.solberix.plugin.conversation.dto.preload.MetricDataFormatDTO;
import com.solberix.plugin.conversation.dto.preload.PreLoadSubjectDTO;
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
     * Upper limit enforced by save. The count is of distinct dimension ids after package
     * expansion, not of submitted nodes, so a single package holding 201 published dimensions is
     * rejected.
     */
    private static final int DC_DIMENSION_COUNT_THRESHOLD = 200;

    /**
     * Dependencies are looked up once, while the instance is being constructed, so the context
     * must already hold these beans at that point.
     */
    private final DCPreloadNodeRepo preloadNodeRepo = ConversationContext.getBean(DCPreloadNodeRepo.class);
    private final PreloadFieldConfigRepo preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);
    private final ConversationAISchemaService aiSchemaService = ConversationContext.getBean(ConversationAISchemaService.class);
    private final DcIndexDimensionProvider dcProvider = DcIndexDimensionProviderFactory.getProvider();
    private final DCPackageService dcPackageService = ConversationContext.getBean(DCPackageService.class);
    /**
     * The cast fails with ClassCastException at construction if the schema cache is not a
     * SessionSubjectSchemaCache.
     */
    private final SessionSubjectSchemaCache subjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();
    private final DCFieldRelationService fieldRelationService = ConversationContext.getBean(DCFieldRelationService.class);
    /**
     * Each listener is held in a field so that stopListener can pass the same instance to
     * stopListen.
     */
    private final NodePublishListener nodePublishListener = new NodePublishListener();
    private final NodeUnPublishListener nodeUnPublishListener = new NodeUnPublishListener();
    /**
     * One worker thread runs schema updates one at a time in the order the events arrived, and the
     * dispatching thread is not blocked while a schema is rebuilt.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public FineDCPreloadService() {
        // Every instance registers its own listeners, so stopListener must be called before an
        // instance is discarded.
        setupListener();
    }

    private void setupListener() {
        // Dimension and index publish events share one listener, which tells them apart by
        // comparing the event with INDEX_PUBLISH.
        EventDispatcher.listen(new PublishEvent[]{
                PublishEvent.DIMENSION_PUBLISH,
                PublishEvent.INDEX_PUBLISH
        }, nodePublishListener);
        EventDispatcher.listen(new PublishEvent[]{
                PublishEvent.DIMENSION_UN_PUBLISH,
                PublishEvent.INDEX_UN_PUBLISH
        }, nodeUnPublishListener);
    }


    @Override
    public void stopListener() {
        // Listeners are removed before the executor shuts down, so no event submits work after
        // shutdown (that submit would be rejected). Tasks already queued still run, because
        // shutdown does not interrupt them.
        EventDispatcher.stopListen(nodePublishListener);
        EventDispatcher.stopListen(nodeUnPublishListener);
        executorService.shutdown();
    }

    @Override
    public void save(List<PreloadDCNodeDTO> preloadNodes) {
        // The limit is checked before the repository is touched, so a rejected call leaves the
        // stored nodes unchanged.
        int dimensionCount = getItemCount(preloadNodes, "Dimension");
        if (dimensionCount > DC_DIMENSION_COUNT_THRESHOLD) {
            throw new RuntimeException("维度数量超出上限");
        }
        // The call replaces the stored selection: stored ids missing from the input are removed,
        // then every input node is saved. For stored {A,B} and input {B,C}, A is removed and B and
        // C are saved. An empty input removes every stored node.
        Set<String> nodeIds = preloadNodes.stream().map(PreloadDCNodeDTO::getId).collect(Collectors.toSet());
        Set<String> removeNodeIds = preloadNodeRepo.getAll()
                .stream()
                .map(DCPreloadNodeBean::getNodeId)
                .filter(n -> !nodeIds.contains(n))
                .collect(Collectors.toSet());
        preloadNodeRepo.remove(removeNodeIds);
        List<DCPreloadNodeBean> nodeBeans = preloadNodes.stream()
                .map(n -> new DCPreloadNodeBean(n.getId(), n.getType()))
                .collect(Collectors.toList());
        preloadNodeRepo.save(nodeBeans);
    }

    @Override
    public void saveFieldConfig(List<PreLoadFieldConfigDTO> preLoadFieldConfigs) {
        Set<String> fieldIds = preLoadFieldConfigs.stream().map(PreLoadFieldConfigDTO::getFieldId).collect(Collectors.toSet());
        // Uses the same replace pattern, limited to the fixed data-center subject id, so configs
        // saved under other subjects are neither read nor removed.
        Set<String> removeFieldIds = preloadFieldConfigRepo.getBySubjectId("QA_DATA_CENTER_SUBJECT_ID")
                .stream()
                .map(PreloadFieldConfigBean::getFieldId)
                .filter(n -> !fieldIds.contains(n))
                .collect(Collectors.toSet());
        preloadFieldConfigRepo.remove(removeFieldIds);
        List<PreloadFieldConfigBean> fieldConfigEntities = preLoadFieldConfigs.stream()
                .map(c -> new PreloadFieldConfigBean(
                        "QA_DATA_CENTER_SUBJECT_ID",
                        c.getTableId(),
                        c.getFieldId(),
                        c.isLoadEnum(),
                        c.getFieldPreloadType(),
                        c.getDataLengthLimit(),
                        c.getMetricDataFormat() == null ? null : MetricDataFormatDTO.toBean(c.getMetricDataFormat()),
                        c.isFuzzMatch()
                ))
                .collect(Collectors.toList());
        preloadFieldConfigRepo.save(fieldConfigEntities);
    }

    @Override
    public List<PreLoadFieldConfigDTO> getFieldConfigs() {
        // Reads configs back under the same fixed subject id that saveFieldConfig writes to,
        // converting a stored format only when it is non-null.
        return preloadFieldConfigRepo.getBySubjectId("QA_DATA_CENTER_SUBJECT_ID")
                .stream()
                .map(c -> new PreLoadFieldConfigDTO(
                        c.getTableId(),
                        c.getFieldId(),
                        c.getFieldPreloadType(),
                        c.getLoadEnum(),
                        c.getDataLengthLimit(),
                        c.getDataFormat() == null ? null :MetricDataFormatDTO.fromBean(c.getDataFormat()),
                        c.isFuzzMatch()
                ))
                .collect(Collectors.toList());
    }

    @Override
    public List<PreloadDCNodeDTO> getPreloadNodes(UserAuthority userAuthority) {
        // Authority is checked before the name and path lookups, so nodes the user cannot see cost
        // no lookups. A stored node with a type other than Metric, Dimension or Package makes
        // checkAuthority throw, and the whole call fails.
        List<PreloadDCNodeDTO> nodes = getPreloadNodeFromDB()
                .stream()
                .filter(n -> checkAuthority(userAuthority, n.getType(), n.getId()))
                .collect(Collectors.toList());
        // The name is null when the item no longer exists. The path is an empty array when its
        // lookup fails.
        nodes.forEach(n -> n.setName(getNodeName(n.getType(), n.getId())));
        nodes.forEach(n -> n.setPath(getNodePath(n.getType(), n.getId())));
        return nodes;
    }

    @Override
    public void removePreloadNode(PreloadDCNodeDTO preloadDCNodeDTO) {
        // Removes by id alone; the DTO's type is not consulted.
        preloadNodeRepo.remove(preloadDCNodeDTO.getId());
    }

    @Override
    public int getPreloadDimensionCount(UserAuthority userAuthority) {
        // Counts across every stored node through getItemCount, including root-group and package
        // expansion.
        List<PreloadDCNodeDTO> preloadNodes = getPreloadNodeFromDB();
        return getItemCount(preloadNodes, "Dimension");
    }

    @Override
    public int getPreloadMetricCount(UserAuthority userAuthority) {
        List<PreloadDCNodeDTO> preloadNodes = getPreloadNodeFromDB();
        return getItemCount(preloadNodes, "Metric");
    }

    @Override
    public void refreshSchema() {
        try {
            // Each step works with admin authority. If a later step fails, the earlier ones stay
            // applied; for example, the cache keeps the new schema even when preloading fails. The
            // error is logged and rethrown wrapped.
            SubjectSchemaBean subjectSchemaBean =
                    dcManageService.constructSubjectSchema(UserAuthorityUtil.constructAdminAuthority());
            subjectSchemaCache.putSessionCache(subjectSchemaBean.getSubjectId(), subjectSchemaBean);
            PreLoadSubjectDTO preLoadSubjectDTO = new PreLoadSubjectDTO();
            preLoadSubjectDTO.setSubjectId(subjectSchemaBean.getSubjectId());
            aiSchemaService.preloadSubjectSchemas(Collections.singletonList(subjectSchemaBean),
                    Collections.singletonList(preLoadSubjectDTO));
            fieldRelationService.buildSubjectFieldRelation(subjectSchemaBean,
                            UserAuthorityUtil.constructAdminAuthority());
            FineLoggerFactory.getLogger().info("Refresh DC schema successful");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Refresh DC schema error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Metric ids are checked as index points, dimension ids as dimension points and package ids as
     * packs. Any other type throws IllegalArgumentException.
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
     * Returns null when the referenced item cannot be found. Every exception, including the one
     * for an unsupported type, is rethrown wrapped in RuntimeException.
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
                    Optional<FineDimensionVO> dimensionOptional = CellManager.getCell().dimensionCell().getDimension(nodeId);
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

    @Override
    public LocationInfo[] getNodePath(String nodeType, String nodeId) {
        try {
            switch (nodeType) {
                case "Metric":
                    // Every occurrence of "P@@@" is removed from metric and dimension ids before
                    // the provider lookup. Package ids are passed unchanged.
                    return dcProvider.getIndexLocation(nodeId.replace("P@@@", ""));
                case "Dimension":
                    return dcProvider.getDimensionLocation(nodeId.replace("P@@@", ""));
                case "Package":
                    return dcPackageService.getPackageLocations(nodeId);
                default:
                    throw new IllegalArgumentException("Unsupported node type: " + nodeType);
            }
        } catch (Exception e) {
            // A failed lookup or an unsupported type is logged and yields an empty array instead
            // of an exception.
            FineLoggerFactory.getLogger().error("Get DC preload node path error:", e);
        }
        return new LocationInfo[0];
    }

    /**
     * Rebuilds the schema only when dcPackageService reports that the published node is covered by
     * the current preload selection. The node id is passed as the only added field.
     */
    private class NodePublishListener extends Listener<String> {

        @Override
        public void on(Event event, String nodeId) {
            executorService.submit(() -> {
                try {
                    // The selection is read inside the task, so it reflects whatever save has
                    // stored by the time the task runs, not when the event fired.
                    Set<String> preloadNodes = preloadNodeRepo.getAll()
                            .stream()
                            .map(DCPreloadNodeBean::getNodeId)
                            .collect(Collectors.toSet());
                    // Any event other than INDEX_PUBLISH, here DIMENSION_PUBLISH, is treated as a
                    // dimension.
                    boolean isIndex = event == PublishEvent.INDEX_PUBLISH;
                    if (dcPackageService.preloadNodeContains(nodeId, preloadNodes, isIndex)) {
                        SubjectSchemaBean subjectSchemaBean = dcManageService.updateSpecificFields(
                                Collections.singletonList(nodeId),
                                Collections.emptyList(),
                                UserAuthorityUtil.constructAdminAuthority()
                        );
                        subjectSchemaCache.putSessionCache(subjectSchemaBean.getSubjectId(), subjectSchemaBean);
                        PreLoadSubjectDTO preLoadSubjectDTO = new PreLoadSubjectDTO();
                        preLoadSubjectDTO.setSubjectId(subjectSchemaBean.getSubjectId());
                        aiSchemaService.preloadSubjectSchemas(Collections.singletonList(subjectSchemaBean),
                                Collections.singletonList(preLoadSubjectDTO));
                        fieldRelationService.buildSubjectFieldRelation(subjectSchemaBean,
                                        UserAuthorityUtil.constructAdminAuthority());
                        FineLoggerFactory.getLogger().info("DC node published, update dc schema successful");
                    }
                } catch (Exception e) {
                    // Errors are logged and not rethrown, so one failing event does not prevent
                    // the executor from running later tasks.
                    FineLoggerFactory.getLogger().error("Update DC publish node error:", e);
                }
            });
        }
    }

    /**
     * Unlike the publish listener, this one does not check the preload selection: every unpublish
     * event rebuilds the schema, with the node id as the only removed field.
     */
    private class NodeUnPublishListener extends Listener<String> {

        @Override
        public void on(Event event, String nodeId) {
            executorService.submit(() -> {
                try {
                    // Passing an empty added list and a singleton removed list asks for the node
                    // to be dropped from the schema.
                    SubjectSchemaBean subjectSchemaBean = dcManageService.updateSpecificFields(
                            Collections.emptyList(),
                            Collections.singletonList(nodeId),
                            UserAuthorityUtil.constructAdminAuthority()
                    );
                    subjectSchemaCache.putSessionCache(subjectSchemaBean.getSubjectId(), subjectSchemaBean);
                    PreLoadSubjectDTO preLoadSubjectDTO = new PreLoadSubjectDTO();
                    preLoadSubjectDTO.setSubjectId(subjectSchemaBean.getSubjectId());
                    aiSchemaService.preloadSubjectSchemas(Collections.singletonList(subjectSchemaBean),
                            Collections.singletonList(preLoadSubjectDTO));
                    fieldRelationService.buildSubjectFieldRelation(subjectSchemaBean,
                                    UserAuthorityUtil.constructAdminAuthority());
                    FineLoggerFactory.getLogger().info("DC node unpublished, update dc schema successful");
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("Update DC unpublish node error:", e);
                }

            });
        }
    }

    /**
     * Rebuilds DTOs from stored beans with name and path left null. getPreloadNodes fills those in
     * after its authority filter.
     */
    private List<PreloadDCNodeDTO> getPreloadNodeFromDB() {
        return preloadNodeRepo.getAll()
                .stream()
                .map(n -> new PreloadDCNodeDTO(
                        n.getNodeId(),
                        null,
                        n.getNodeType(),
                        null
                ))
                .collect(Collectors.toList());
    }

    @Override
    public int getItemCount(List<PreloadDCNodeDTO> preloadNodes, String nodeType) {
        // the root group stands for every item in the whole package tree
        if (preloadNodes.stream().anyMatch(n -> StringUtils.equals(n.getId(), "__root_group__"))) {
            // When the root group is present, the other submitted nodes are ignored and the count
            // comes only from the full package tree.
            return getRootGroupNodes(nodeType).size();
        }
        // The result is a set of ids, so an item selected directly and also found inside a
        // selected package counts once. For example, a published dimension D1 selected directly
        // plus package P holding D1, a published D2 and an unpublished D3 gives {D1, D2}, a count
        // of 2.
        Set<String> itemIds = preloadNodes.stream()
                .filter(n -> StringUtils.equals(n.getType(), nodeType))
                .map(PreloadDCNodeDTO::getId)
                .filter(i -> isPublished(i, nodeType))
                .collect(Collectors.toSet());
        preloadNodes.stream()
                .filter(n -> StringUtils.equals(n.getType(), "Package"))
                .forEach(n -> itemIds.addAll(getItemCountInPackage(n.getId(), nodeType)));
        return itemIds.size();
    }


    /**
     * Walks the folder tree with admin authority, making one getFolderFullInfo request per folder.
     * A deleted package is logged and contributes an empty set, so the rest of the count
     * continues. Other engine errors are logged and rethrown wrapped.
     */
    private Set<String> getItemCountInPackage(String packId, String nodeType) {
        try {
            Set<String> items = new HashSet<>();
            // requireNonNull makes a missing FinePackageService fail with NullPointerException at
            // this point.
            SimpleFolderBean folderBean = Objects.requireNonNull(StableManager.getContext().getBean(FinePackageService.class)).getFolderFullInfo(packId, UserAuthorityUtil.constructAdminAuthority());
            if (StringUtils.equals(nodeType, "Dimension")) {
                items.addAll(folderBean.getDimensions().getAvailableDimensions().stream()
                        .map(BaseResponseBean::getId)
                        .filter(i -> isPublished(i, nodeType))
                        .collect(Collectors.toSet()));
            } else if (StringUtils.equals(nodeType, "Metric")) {
                items.addAll(folderBean.getIndexes().getAvailableIndexes().stream()
                        .map(BaseResponseBean::getId)
                        .filter(i -> isPublished(i, nodeType))
                        .collect(Collectors.toSet()));
            } else {
                // The unsupported-type check runs before any subfolder is visited.
                throw new IllegalArgumentException("Unsupported node type: " + nodeType);
            }

            for (SimpleFolderBean folder : folderBean.getFolders()) {
                // Each subfolder gets its own call, so a subfolder that has been deleted
                // contributes nothing and does not stop its siblings from being counted.
                items.addAll(getItemCountInPackage(folder.getId(), nodeType));
            }
            return items;
        } catch (FinePackageAbsentException e) {
            FineLoggerFactory.getLogger().error("package {} has been deleted", packId);
            return Collections.emptySet();
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Get DC preload node item count error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Only Metric and Dimension are supported. An engine error during the lookup counts as not
     * published, which leaves the item out of every count that uses this check.
     */
    private boolean isPublished(String nodeId, String nodeType) {
        try {
            switch (nodeType) {
                case "Metric":
                    return CellManager.getCell().indexPublishCell().isPublished(nodeId);
                case "Dimension":
                    return CellManager.getCell().dimensionPublishCell().isPublished(nodeId);
                default:
                    throw new IllegalArgumentException("Unsupported node type: " + nodeType);
            }
        } catch (FineEngineException e) {
            return false;
        }
    }

    private Set<String> getRootGroupNodes(String nodeType) {
        Set<String> nodeIds = new HashSet<>();
        try {
            // Reads the tree with admin authority. An absent tree gives an empty set, so the count
            // is 0. Engine errors are rethrown wrapped.
            Optional<FinePackageTreeVO> packageTree = CellManager.getCell().packageCell()
                    .getPackageTree(UserAuthorityUtil.constructAdminAuthority());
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
     * Depth-first over the tree. A node without a VO still has its children visited. Items
     * gathered here are counted without calling isPublished, unlike those gathered by
     * getItemCountInPackage.
     */
    private Set<String> getItemInPackage(FinePackageTreeVO packageTreeVO, String nodeType) {
        Set<String> items = new HashSet<>();
        FinePackageVO vo = packageTreeVO.getVo();
        // Node types other than Dimension or Metric add nothing at any level, so they yield an
        // empty set rather than an exception.
        if (vo != null && StringUtils.equals(nodeType, "Dimension")) {
            items.addAll(vo.getChildDimensionItems().stream().map(BaseItemVO::getId).collect(Collectors.toSet()));
        } else if (vo != null && StringUtils.equals(nodeType, "Metric")) {
            items.addAll(vo.getChildIndexItems().stream().map(BaseItemVO::getId).collect(Collectors.toSet()));
        }
        for (FinePackageTreeVO childTree : packageTreeVO.getChildTrees()) {
            items.addAll(getItemInPackage(childTree, nodeType));
        }
        return items;
    }
}
