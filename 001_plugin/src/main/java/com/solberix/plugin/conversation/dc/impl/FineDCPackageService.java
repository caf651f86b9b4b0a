/*
 * Serves folder trees and search results from the package service, cut down to what lies under the
 * preload nodes kept in DCPreloadNodeRepo. Folder views fetch a folder, then
 * filterPreloadFolderBean keeps dimensions and indexes whose provider-located path hits a preload
 * node id, and keeps subfolders that sit on a preload node's path and still hold such an item
 * below them. Search runs on the DC_SEARCH pool with a large page size, then filterSearchResult
 * keeps items whose own path or id is a preload node. Every filter pass first needs the subject
 * schema from the session cache, falling back to persistence, and throws
 * AIPreloadDCNotExistException without it; each kept item is then passed through a DCFolderUtils
 * consumer built from that schema.
 */
package com.solberix.plugin.conversation.dc.impl;

import com.solberix.burger.api.bean.IdNameBean;
import com.solberix.burger.api.request.configuration.packages.PackageResponseBean;
import com.solberix.burger.api.request.configuration.packages.item.PackageOptimizeItemBean;
import com.solberix.burger.api.request.configuration.packages.search.NormalSearchResponseBean;
import com.solberix.burger.api.request.configuration.packages.search.PackageSearchRequestBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.burger.api.response.configuration.model.dimension.SimpleDimensionResponseBean;
import com.solberix.burger.api.response.configuration.model.index.SimpleIndexResponseBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FinePackageService;
import com.solberix.common.api.service.packages.FinePackageOptimizeService;
import com.solberix.common.api.vo.position.FinePackagePositionVO;
import com.solberix.common.api.vo.position.FinePositionVO;
import com.solberix.common.api.vo.position.FinePositionWrapperVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.impl.packages.search.NormalSearcher;
import com.solberix.plugin.conversation.bean.dc.DCPreloadNodeBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.DCCondition;
import com.solberix.plugin.conversation.dc.DCPackageService;
import com.solberix.plugin.conversation.dc.utils.DCFolderUtils;
import com.solberix.plugin.conversation.exception.session.dc.AIPreloadDCNotExistException;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.repository.DCPreloadNodeRepo;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.provider.api.dc.DcIndexDimensionProvider;
import com.solberix.provider.api.dc.DcIndexDimensionProviderFactory;
import com.solberix.provider.api.dc.structure.LocationInfo;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * All fields are resolved once, when the bean is built, from StableManager, ConversationContext,
 * the provider factory and the cache and persistence managers, so those must be ready before
 * construction. The same instances, including the searcher, are then used both by caller threads
 * and by tasks on the DC_SEARCH pool.
 */
@AutoBind
@Conditional(DCCondition.class)
public class FineDCPackageService implements DCPackageService {

    private final FinePackageService finePackageService = StableManager.getContext().getServiceBean(FinePackageService.class);
    private final NormalSearcher searcher = new NormalSearcher();
    private final DCPreloadNodeRepo dcPreloadNodeRepo = ConversationContext.getBean(DCPreloadNodeRepo.class);
    private final DcIndexDimensionProvider dcProvider = DcIndexDimensionProviderFactory.getProvider();
    /**
     * The SCHEMA cache and persistence are cast to concrete types, so construction fails with
     * ClassCastException if the managers hand back anything else.
     */
    private final SessionSubjectSchemaCache subjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();
    private final SchemaPersistence subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();

    @Override
    public SimpleFolderBean getFilterFolderInfo(String folderId, UserAuthority authority) {
        try {
            SimpleFolderBean folderBean = finePackageService.getFolderFullInfo(folderId, authority);
            return filterPreloadFolderBean(folderBean, authority);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Get DC folder error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public SimpleFolderBean getFilterFirstLevelFolders(UserAuthority authority) {
        try {
            SimpleFolderBean ret = finePackageService.getFirstLevelFoldersForSearch(authority);
            return filterPreloadFolderBean(ret, authority);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Get first level folders error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public SimpleFolderBean getAllFolderInfo(UserAuthority authority) {
        SimpleFolderBean rootFolder = this.getFilterFirstLevelFolders(authority);
        List<SimpleFolderBean> folderInfos = rootFolder.getFolders().stream()
                .map(f -> getFilterInfoRecursively(f, authority))
                .collect(Collectors.toList());
        rootFolder.setFolders(folderInfos);
        return rootFolder;
    }

    /**
     * Re-fetches the folder by id instead of reusing the given bean, so each child arrives already
     * filtered. Recursion stops at folders whose filtered subfolder list is empty.
     */
    private SimpleFolderBean getFilterInfoRecursively(SimpleFolderBean folderBean, UserAuthority authority) {
        SimpleFolderBean filterFolderInfo = this.getFilterFolderInfo(folderBean.getId(), authority);
        filterFolderInfo.setFolders(filterFolderInfo.getFolders().stream().map(f -> this.getFilterInfoRecursively(f, authority)).collect(Collectors.toList()));
        return filterFolderInfo;
    }

    private SimpleFolderBean filterPreloadFolderBean(SimpleFolderBean folderBean, UserAuthority authority) {

        List<DCPreloadNodeBean> preloadNodes = dcPreloadNodeRepo.getAll();
        Set<String> preloadNodeIds = preloadNodes.stream()
                .map(DCPreloadNodeBean::getNodeId)
                .collect(Collectors.toSet());
        Set<String> preloadNodePath = preloadNodes.stream()
                .map(n -> this.getNodePath(n.getNodeId(), n.getNodeType()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // getPackageLocations puts __root_group__ on every package path, so left in the set it
        // would let every subfolder pass the path test. It is kept only when the root itself is a
        // preload node.
        if (!preloadNodeIds.contains("__root_group__")) {
            preloadNodePath.remove("__root_group__");
        }
        // The cache is keyed by a fixed subject id; its loader returns null when persistence has
        // nothing stored, which leads to the exception below.
        SubjectSchemaBean subjectSchemaBean = subjectSchemaCache.getSessionCache(
                "QA_DATA_CENTER_SUBJECT_ID",
                e -> subjectSchemaPersistence.get("QA_DATA_CENTER_SUBJECT_ID").orElse(null));
        if (subjectSchemaBean == null) {
            throw new AIPreloadDCNotExistException();
        }

        // A dimension is kept when its located path hits a preload id directly (the path set is
        // not used here). Because filter runs before peek, only kept dimensions get their model id
        // reset from the schema.
        if (folderBean.getDimensions() != null && folderBean.getDimensions().getAvailableDimensions() != null) {
            List<SimpleDimensionResponseBean> preloadDimensions = folderBean.getDimensions().getAvailableDimensions().stream()
                    .filter(d -> preloadNodeContains(d.getId(), preloadNodeIds, false))
                    .peek(DCFolderUtils.consumeDimensionResetModelId(subjectSchemaBean))
                    .collect(Collectors.toList());
            folderBean.getDimensions().setAvailableDimensions(preloadDimensions);
        }
        // Indexes follow the same rule as dimensions but are located through the index lookup.
        if (folderBean.getIndexes() != null && folderBean.getIndexes().getAvailableIndexes() != null) {
            List<SimpleIndexResponseBean> preloadIndexes = folderBean.getIndexes().getAvailableIndexes().stream()
                    .filter(i -> preloadNodeContains(i.getId(), preloadNodeIds, true))
                    .peek(DCFolderUtils.consumeIndexResetModelId(subjectSchemaBean))
                    .collect(Collectors.toList());
            folderBean.getIndexes().setAvailableIndexes(preloadIndexes);
        }
        if (folderBean.getFolders() != null) {
            // The cheap path test runs first, so the recursive test, which queries the service for
            // each folder, runs only on folders lying on some preload path. Example: a preload
            // metric located at [__root_group__, F1, F3] gives path set {F1, F3}; subfolder F2
            // fails at once, while F1 passes and is then checked for a preloaded dimension or
            // index below it.
            List<SimpleFolderBean> preloadFolder = folderBean.getFolders().stream()
                    .filter(f -> Arrays.stream(getPackageLocations(f.getId()))
                            .anyMatch(l -> preloadNodePath.contains(l.getId())))
                    .filter(f -> folderContainsIndexOrDimension(f.getId(), preloadNodeIds, authority))
                    .collect(Collectors.toList());
            folderBean.setFolders(preloadFolder);
        }
        return folderBean;
    }

    /**
     * Depth-first search that returns on the first hit: dimensions first, then indexes, then
     * subfolders. Any exception in a branch is logged and counts as false, so a failing folder is
     * hidden instead of breaking the whole view.
     */
    private boolean folderContainsIndexOrDimension(String folderId, Set<String> preloadNodeIds, UserAuthority authority) {
        try {
            SimpleFolderBean folderBean = finePackageService.getFolderFullInfo(folderId, authority);
            if (folderBean.getDimensions() != null && folderBean.getDimensions().getAvailableDimensions() != null &&
                    folderBean.getDimensions().getAvailableDimensions().stream()
                            .anyMatch(d -> this.preloadNodeContains(d.getId(), preloadNodeIds, false))) {
                return true;
            }
            if (folderBean.getIndexes() != null && folderBean.getIndexes().getAvailableIndexes() != null &&
                    folderBean.getIndexes().getAvailableIndexes().stream()
                            .anyMatch(i -> this.preloadNodeContains(i.getId(), preloadNodeIds, true))) {
                return true;
            }
            return folderBean.getFolders() != null && folderBean.getFolders().stream()
                    .anyMatch(f -> folderContainsIndexOrDimension(f.getId(), preloadNodeIds, authority));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Check folder contains index or dimension error", e);
            return false;
        }
    }

    @Override
    public PackageResponseBean searchAndFilter(PackageSearchRequestBean searchBean, UserAuthority authority) {
        FinePackageOptimizeService serviceBean = StableManager.getContext().getServiceBean(FinePackageOptimizeService.class);
        Future<PackageResponseBean> referenceFuture = ConversationThreadPoolManager
                .DC_SEARCH.getConversationTreadPool().submit(() -> {
                    try {
                        // 获取所有内容
                        searchBean.setPageSize(10000);
                        PackageResponseBean searchResultBean = searcher.search(searchBean, authority);
                        return this.filterSearchResult(searchResultBean, authority);
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error("Search DC dimension/index error", e);
                        throw new RuntimeException(e);
                    }
                });
        return ConcurrentUtils.futureGetWithTimeout(referenceFuture);
    }

    @Override
    public PackageResponseBean searchAndFilterRelated(String metricId, PackageSearchRequestBean searchBean, UserAuthority authority) {
        PackageResponseBean packageResponseBean = this.searchAndFilter(searchBean, authority);
        SubjectSchemaBean subjectSchemaBean = subjectSchemaCache.getSessionCache(
                "QA_DATA_CENTER_SUBJECT_ID",
                e -> subjectSchemaPersistence.get("QA_DATA_CENTER_SUBJECT_ID").orElse(null));
        if (subjectSchemaBean == null) {
            throw new AIPreloadDCNotExistException();
        }
        Optional<String> modelIdOpt = subjectSchemaBean.locateFieldInModel(Collections.singletonList(metricId));
        modelIdOpt.ifPresent(s -> {
            Optional<SubjectModelSchemaBean> subjectModelSchemaBeanOpt = subjectSchemaBean.getModels().stream()
                    .filter(m -> m.getModelId().equals(s))
                    .findFirst();
            if (subjectModelSchemaBeanOpt.isPresent()) {
                SubjectModelSchemaBean subjectModelSchemaBean = subjectModelSchemaBeanOpt.get();
                // Collects field ids across every table of the model, so an item matches if it
                // belongs to any table in it.
                Set<String> relatedFields = subjectModelSchemaBean.getTables().stream()
                        .flatMap(t -> t.getFields().stream())
                        .map(f -> f.getFieldData().getField().getId())
                        .collect(Collectors.toSet());
                List<PackageOptimizeItemBean> filteredItems = packageResponseBean.getItems().stream()
                        .filter(i -> relatedFields.contains(i.getId()))
                        .collect(Collectors.toList());
                // searchAndFilter goes through filterSearchResult, which throws for any other
                // result type, so this check always passes here.
                if (packageResponseBean instanceof NormalSearchResponseBean) {
                    NormalSearchResponseBean normalSearchResponseBean = (NormalSearchResponseBean) packageResponseBean;
                    normalSearchResponseBean.setItems(filteredItems);
                    normalSearchResponseBean.setCount(filteredItems.size());
                    normalSearchResponseBean.setPageCount(filteredItems.size());
                }
            }
        });
        return packageResponseBean;
    }

    @Override
    public PackageResponseBean search(PackageSearchRequestBean searchBean, UserAuthority authority) {
        try {
            return searcher.search(searchBean, authority);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Search all DC dimension/index error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public PackageResponseBean searchPageAndFilter(PackageSearchRequestBean searchBean, UserAuthority authority) {
        throw new UnsupportedOperationException();
    }


    /**
     * Keeps a search item when its own path or its own id is a preload node. No provider lookup is
     * needed because each item carries its path. Example: an item with path [F1, F2] and id m1 is
     * kept when the preload ids hold F2, and also when they hold m1.
     */
    private PackageResponseBean filterSearchResult(PackageResponseBean resultBean, UserAuthority authority) {
        List<DCPreloadNodeBean> preloadNodes = dcPreloadNodeRepo.getAll();
        Set<String> preloadNodeIds = preloadNodes.stream()
                .map(DCPreloadNodeBean::getNodeId)
                .collect(Collectors.toSet());
        SubjectSchemaBean subjectSchemaBean = subjectSchemaCache.getSessionCache(
                "QA_DATA_CENTER_SUBJECT_ID",
                e -> subjectSchemaPersistence.get("QA_DATA_CENTER_SUBJECT_ID").orElse(null));
        if (subjectSchemaBean == null) {
            throw new AIPreloadDCNotExistException();
        }
        if (resultBean instanceof NormalSearchResponseBean) {
            NormalSearchResponseBean normalSearchResultBean = (NormalSearchResponseBean) resultBean;
            List<PackageOptimizeItemBean> preloadItems = normalSearchResultBean.getItems()
                    .stream()
                    .filter(i -> {
                        // The path array is copied into a new list so the item's own id can be
                        // added without touching the item.
                        List<IdNameBean> pathList = new ArrayList<>(Arrays.asList(i.getPath()));
                        pathList.add(new IdNameBean(i.getId(), i.getShowName()));
                        return preloadNodeContains(pathList, preloadNodeIds);
                    })
                    .peek(DCFolderUtils.consumePackageOptimizeItemBean(subjectSchemaBean))
                    .collect(Collectors.toList());
            // pageCount is set to the item count, matching searchAndFilterRelated, since the large
            // page size keeps all items on one page.
            normalSearchResultBean.setItems(preloadItems);
            normalSearchResultBean.setCount(preloadItems.size());
            normalSearchResultBean.setPageCount(preloadItems.size());
            return resultBean;
        } else {
            // Only NormalSearchResponseBean results carry an item list this filter can rewrite;
            // any other type stops the search.
            throw new RuntimeException("Unsupported search result type: " + resultBean.getClass().getSimpleName());
        }
    }

    @Override
    public LocationInfo[] getPackageLocations(String packId) {
        try {
            List<FinePositionWrapperVO> positionWrapper = CellManager.getCell().packageCell().getPositions(Collections.singletonList(packId));
            if (!positionWrapper.isEmpty()) {
                List<FinePositionVO> positions = positionWrapper.get(0).getPositions();
                if (CollectionUtils.isEmpty(positions)) {
                    return new LocationInfo[0];
                }
                positions.add(new FinePackagePositionVO().setId("__root_group__").setShowName("__root_group__"));
                Collections.reverse(positions);
                return positions.stream()
                        .map(p -> new LocationInfo(p.getId(), p.getShowName()))
                        .toArray(LocationInfo[]::new);
            } else {
                return new LocationInfo[0];
            }
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Metric and Dimension ids have the P@@@ marker stripped before the provider lookup, while
     * Package ids are passed unchanged. An unknown type or a failed lookup is logged and yields an
     * empty set, so that node adds nothing to the path set.
     */
    private Set<String> getNodePath(String nodeId, String type) {
        LocationInfo[] locationInfos = new LocationInfo[0];
        try {
            switch (type) {
                case "Metric":
                    locationInfos = dcProvider.getIndexLocation(nodeId.replace("P@@@", ""));
                    break;
                case "Dimension":
                    locationInfos = dcProvider.getDimensionLocation(nodeId.replace("P@@@", ""));
                    break;
                case "Package":
                    locationInfos = getPackageLocations(nodeId);
                    break;
                default: // do nothing
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get DC preload node path error:", e);
        }
        return Arrays.stream(locationInfos)
                .map(LocationInfo::getId)
                .collect(Collectors.toSet());
    }

    @Override
    public boolean preloadNodeContains(String nodeId, Set<String> preloadNodes, boolean isIndex) {
        LocationInfo[] locationInfos = new LocationInfo[0];
        try {
            locationInfos = isIndex ? dcProvider.getIndexLocation(nodeId.replace("P@@@", ""))
                    : dcProvider.getDimensionLocation(nodeId.replace("P@@@", ""));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Check preload nodes failed", e);
        }

        return Arrays.stream(locationInfos)
                .anyMatch(l -> preloadNodes.contains(l.getId()));
    }

    /**
     * Variant for paths the caller already holds, such as search items; it skips the provider
     * lookup entirely.
     */
    private boolean preloadNodeContains(List<IdNameBean> path, Set<String> preloadNodes) {
        return path.stream()
                .anyMatch(l -> preloadNodes.contains(l.getId()));
    }

}
