/*
 * Narrows the data-center folder tree and its search results to the nodes stored as preload nodes.
 * Folder methods fetch folders from FinePackageService and pass them through
 * filterPreloadFolderBean. It keeps only dimensions and indexes whose location path holds a
 * preload node id, and only subfolders that lie on a preload path and hold such an item somewhere
 * below. Search methods run the searcher on the DC_SEARCH pool and filter items by the ids on
 * their path. Every filtering step needs the subject schema cached under
 * "QA_DATA_CENTER_SUBJECT_ID" and throws AIPreloadDCNotExistException when it cannot be loaded.
 * Checked FineEngineException is logged and rethrown as RuntimeException.
 */
package com.solberix.plugin.conversation.dc.impl;

import com.solberix.burger.api.bean.IdNameBean;
import com.solberix.burger.api.request.configuration.packages.PackageResponseBean;
import com.solberix.burger.api.request.configuration.packages.item.PackageItemBean;
import com.solberix.burger.api.request.configuration.packages.item.optimize.DimensionOptimizeItemBean;
import com.solberix.burger.api.request.configuration.packages.item.optimize.IndexOptimizeItemBean;
import com.solberix.burger.api.request.configuration.packages.search.NormalSearchResponseBean;
import com.solberix.burger.api.request.configuration.packages.search.PackageSearchRequestBean;
import com.solberix.burger.api.request.configuration.table.TableAvailableRequestBean;
import com.solberix.burger.api.request.configuration.table.TableAvailableRequestFilterableBean;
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
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.dc.DCPreloadNodeBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.DCCondition;
import com.solberix.plugin.conversation.dc.DCManageService;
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
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

@AutoBind
@Conditional(DCCondition.class)
public class FineDCPackageService implements DCPackageService {

    /**
     * Each collaborator is looked up once, when the instance is built, and is then shared by all
     * calls, including the search tasks run on the thread pool.
     */
    private final FinePackageService finePackageService = StableManager.getContext().getServiceBean(FinePackageService.class);
    /**
     * One NormalSearcher instance is reused for every search, both on the caller's thread and
     * inside pool tasks.
     */
    private final NormalSearcher searcher = new NormalSearcher();
    private final DCPreloadNodeRepo dcPreloadNodeRepo = ConversationContext.getBean(DCPreloadNodeRepo.class);
    private final DcIndexDimensionProvider dcProvider = DcIndexDimensionProviderFactory.getProvider();
    private final SessionSubjectSchemaCache subjectSchemaCache = ConversationSessionCacheManager.SCHEMA.getCache();
    private final SchemaPersistence subjectSchemaPersistence = ConversationPersistenceManager.SCHEMA.getPersistence();
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);

    @Override
    public SimpleFolderBean getFilterFolderInfo(String folderId, UserAuthority userAuthority) {
        try {
            // The folder is fetched with the caller's authority, and the preload filter is then
            // applied to its direct dimensions, indexes and subfolders, not to deeper levels.
            SimpleFolderBean folderBean = finePackageService.getFolderFullInfo(folderId, userAuthority);
            return filterPreloadFolderBean(folderBean, userAuthority);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Get DC folder error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public SimpleFolderBean getFilterFirstLevelFolders(UserAuthority userAuthority) {
        try {
            // Only the first level is filtered here; getAllFolderInfo expands the deeper levels.
            SimpleFolderBean ret = finePackageService.getFirstLevelFoldersForSearch(userAuthority);
            return filterPreloadFolderBean(ret, userAuthority);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Get first level folders error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public SimpleFolderBean getAllFolderInfo(UserAuthority userAuthority) {
        // The returned root is modified in place: its child list is replaced by fully expanded
        // copies.
        SimpleFolderBean rootFolder = getFilterFirstLevelFolders(userAuthority);
        // Each child is fetched again by id, so every level gets its own filtered dimensions and
        // indexes. The cost is one folder fetch per visited folder, plus the recursive content
        // checks made while filtering.
        List<SimpleFolderBean> folderInfos = rootFolder.getFolders().stream()
                .map(f -> getFilterInfoRecursively(f, userAuthority))
                .collect(Collectors.toList());
        rootFolder.setFolders(folderInfos);
        return rootFolder;
    }

    @Override
    public SimpleFolderBean getDCPreloadFolder(TableAvailableRequestBean requestBean, UserAuthority userAuthority) {
        // Users without DC authority fall through to the empty folder bean below.
        if (dcManageService.hasDCAuthority(userAuthority)){
            try {
                // The tree is built with an admin authority, so the parent check below sees every
                // preload folder, not only those visible to the caller.
                UserAuthority adminUserAuthority = UserAuthorityUtil.constructNotDefaultAdminAuthority();
                SimpleFolderBean rootFolder = getAllFolderInfo(adminUserAuthority);
                // The field-level folder is returned only when the requested parent is part of the
                // filtered preload tree. This keeps callers from browsing folders outside the
                // preload scope.
                if (containsFolderId(rootFolder, requestBean.getParentId())) {
                    TableAvailableRequestFilterableBean fieldRequestBean = new TableAvailableRequestFilterableBean();
                    fieldRequestBean.setCurrentTable(requestBean.getCurrentTable());
                    fieldRequestBean.setEngineType(requestBean.getEngineType());
                    fieldRequestBean.setParentId(requestBean.getParentId());
                    fieldRequestBean.setRequestTableNames(requestBean.getRequestTableNames());
                    // The call is made with the admin authority, so field visibility here does not
                    // depend on the caller's own rights.
                    return finePackageService.getFolderInfoForField(fieldRequestBean, adminUserAuthority);
                }
            } catch (FineEngineException e) {
                FineLoggerFactory.getLogger().error("get dc preload folder error", e);
                throw new RuntimeException(e);
            }
        }
        // An empty bean is returned when the user lacks DC authority or the parent folder is not
        // in the preload tree.
        return new SimpleFolderBean();
    }

    /**
     * Depth-first search over the folder tree that stops at the first match. targetId must be
     * non-null because equals is called on it, and a null folder list counts as a leaf.
     */
    private boolean containsFolderId(SimpleFolderBean folder, String targetId) {
        if (folder == null) {
            return false;
        }
        if (targetId.equals(folder.getId())) {
            return true;
        }
        if (folder.getFolders() != null) {
            for (SimpleFolderBean sub : folder.getFolders()) {
                if (containsFolderId(sub, targetId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private SimpleFolderBean getFilterInfoRecursively(SimpleFolderBean folderBean, UserAuthority userAuthority) {
        // Unlike filterPreloadFolderBean, this relies on getFolders() returning a non-null list
        // for every folder it fetches.
        SimpleFolderBean filterFolderInfo = getFilterFolderInfo(folderBean.getId(), userAuthority);
        filterFolderInfo.setFolders(filterFolderInfo.getFolders().stream()
                .map(f -> getFilterInfoRecursively(f, userAuthority))
                .collect(Collectors.toList())
        );
        return filterFolderInfo;
    }

    private SimpleFolderBean filterPreloadFolderBean(SimpleFolderBean folderBean, UserAuthority userAuthority) {
        // All preload nodes are read again on every call, so changes to the repository show up on
        // the next folder request.
        List<DCPreloadNodeBean> preloadNodes = dcPreloadNodeRepo.getAll();
        Set<String> preloadNodeIds = preloadNodes.stream().map(DCPreloadNodeBean::getNodeId).collect(Collectors.toSet());
        // Each preload node is mapped to the ids of all locations on its path. A folder on the way
        // to a preload node therefore passes the first folder filter below even though it is not a
        // preload node itself.
        Set<String> preloadNodePath = preloadNodes.stream().map(n -> this.getNodePath(n.getNodeId(), n.getNodeType())).flatMap(Collection::stream).collect(Collectors.toSet());
        // getPackageLocations puts the root group on every package path, so it would match every
        // top-level folder. It is kept only when the root itself is a preload node.
        if (!preloadNodeIds.contains("__root_group__")) {
            preloadNodePath.remove("__root_group__");
        }
        // On a cache miss the schema is read from persistence. A missing schema aborts the whole
        // call, even for a folder with nothing to filter.
        SubjectSchemaBean subjectSchemaBean = subjectSchemaCache.getSessionCache("QA_DATA_CENTER_SUBJECT_ID",
                e -> subjectSchemaPersistence.get("QA_DATA_CENTER_SUBJECT_ID").orElse(null));
        if (Objects.isNull(subjectSchemaBean)) {
            throw new AIPreloadDCNotExistException();
        }
        //filter dimension
        if (folderBean.getDimensions() != null && folderBean.getDimensions().getAvailableDimensions() != null) {
            // A dimension is kept when any id on its own location path is a preload node id. The
            // peek then resets its model id from the subject schema.
            List<SimpleDimensionResponseBean> preloadDimensions = folderBean.getDimensions().getAvailableDimensions().stream()
                    .filter(d -> this.preloadNodeContains(d.getId(), preloadNodeIds, false))
                    .peek(DCFolderUtils.consumeDimensionResetModelId(subjectSchemaBean))
                    .collect(Collectors.toList());
            folderBean.getDimensions().setAvailableDimensions(preloadDimensions);
        }
        //filter index
        if (folderBean.getIndexes() != null && folderBean.getIndexes().getAvailableIndexes() != null) {
            // Indexes follow the same rule, except that their location is looked up as an index.
            List<SimpleIndexResponseBean> preloadIndexes = folderBean.getIndexes().getAvailableIndexes().stream()
                    .filter(i -> this.preloadNodeContains(i.getId(), preloadNodeIds, true))
                    .peek(DCFolderUtils.consumeIndexResetModelId(subjectSchemaBean))
                    .collect(Collectors.toList());
            folderBean.getIndexes().setAvailableIndexes(preloadIndexes);
        }
        //filter folder
        if (folderBean.getFolders() != null) {
            // A subfolder must pass both tests. First, its location path must cross a preload
            // path. Second, it must contain at least one preload dimension or index at any depth.
            // For example, a folder on a preload path whose subtree holds no preload item is
            // dropped.
            List<SimpleFolderBean> preloadFolder = folderBean.getFolders().stream()
                    .filter(f -> Arrays.stream(this.getPackageLocations(f.getId())).anyMatch(l -> preloadNodePath.contains(l.getId())))
                    .filter(f -> this.folderContainsIndexOrDimension(f.getId(), preloadNodeIds, userAuthority))
                    .collect(Collectors.toList());
            folderBean.setFolders(preloadFolder);
        }
        return folderBean;
    }

    /**
     * Checks the folder's dimensions first, then its indexes, then recurses into subfolders, and
     * returns on the first match. Each level is fetched again with the given authority.
     */
    private boolean folderContainsIndexOrDimension(String folderId, Set<String> preloadNodeIds, UserAuthority userAuthority) {
        try {
            SimpleFolderBean folderBean = finePackageService.getFolderFullInfo(folderId, userAuthority);
            if (folderBean.getDimensions() != null && folderBean.getDimensions().getAvailableDimensions() != null &&
                    folderBean.getDimensions().getAvailableDimensions().stream().anyMatch(d -> this.preloadNodeContains(d.getId(), preloadNodeIds, false))) {
                return true;
            }
            if (folderBean.getIndexes() != null && folderBean.getIndexes().getAvailableIndexes() != null &&
                    folderBean.getIndexes().getAvailableIndexes().stream().anyMatch(i -> this.preloadNodeContains(i.getId(), preloadNodeIds, true))) {
                return true;
            }
            return folderBean.getFolders() != null &&
                    folderBean.getFolders().stream().anyMatch(f -> this.folderContainsIndexOrDimension(f.getId(), preloadNodeIds, userAuthority));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Check folder contains index or dimension error", e);
        }
        return false;
    }

    @Override
    public PackageResponseBean searchAndFilter(PackageSearchRequestBean searchBean, UserAuthority userAuthority) {
        FinePackageOptimizeService serviceBean = StableManager.getContext().getServiceBean(FinePackageOptimizeService.class);
        // The search and its filtering run on the DC_SEARCH pool. The caller blocks on the future
        // through ConcurrentUtils.futureGetWithTimeout.
        Future<PackageResponseBean> referenceFuture = ConversationThreadPoolManager.DC_SEARCH.getConversationTreadPool().submit(() -> {
            try {
                // The caller's request bean is changed in place: the page size is raised to 10000
                // so filtering sees up to that many hits in one page.
                searchBean.setPageSize(10000);
                PackageResponseBean searchResultBean = searcher.search(searchBean, userAuthority);
                return filterSearchResult(searchResultBean, userAuthority);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Search DC dimension/index error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(referenceFuture);
    }

    @Override
    public PackageResponseBean searchAndFilterRelated(String metricId, PackageSearchRequestBean searchBean, UserAuthority userAuthority) {
        // Preload filtering happens first. The metric-related filter below then narrows the
        // already filtered items further.
        PackageResponseBean packageResponseBean = searchAndFilter(searchBean, userAuthority);
        SubjectSchemaBean subjectSchemaBean = subjectSchemaCache.getSessionCache("QA_DATA_CENTER_SUBJECT_ID",
                e -> subjectSchemaPersistence.get("QA_DATA_CENTER_SUBJECT_ID").orElse(null));
        if (Objects.isNull(subjectSchemaBean)) {
            throw new AIPreloadDCNotExistException();
        }
        // If the metric cannot be located in any model, or that model id is not among the schema's
        // models, the preload-filtered result is returned without further narrowing.
        Optional<String> modelIdOpt = subjectSchemaBean.locateFieldInModel(Collections.singletonList(metricId));
        modelIdOpt.ifPresent(s -> {
            Optional<SubjectModelSchemaBean> subjectModelSchemaBeanOpt = subjectSchemaBean.getModels().stream().filter(m -> m.getModelId().equals(s)).findFirst();
            if(subjectModelSchemaBeanOpt.isPresent()) {
                SubjectModelSchemaBean subjectModelSchemaBean = subjectModelSchemaBeanOpt.get();
                // The related fields are the ids of every field in every table of the model that
                // holds the metric. Items whose ids are not among them are removed.
                Set<String> relatedFields = subjectModelSchemaBean.getTables().stream().flatMap(t -> t.getFields().stream())
                        .map(f -> f.getFieldData().getField().getId())
                        .collect(Collectors.toSet());
                List<PackageItemBean> filteredItems = packageResponseBean.getItems().stream()
                        .filter(i -> relatedFields.contains(i.getId())).collect(Collectors.toList());
                if (packageResponseBean instanceof NormalSearchResponseBean) {
                    NormalSearchResponseBean normalSearchResponseBean = (NormalSearchResponseBean) packageResponseBean;
                    normalSearchResponseBean.setItems(filteredItems);
                    normalSearchResponseBean.setCount(filteredItems.size());
                    // As in filterSearchResult, the page count is set to the item count, not to a
                    // number of pages.
                    normalSearchResponseBean.setPageCount(filteredItems.size());
                }
            }
        });
        return packageResponseBean;
    }

    @Override
    public PackageResponseBean search(PackageSearchRequestBean searchBean, UserAuthority userAuthority) {
        try {
            return searcher.search(searchBean, userAuthority);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Search all DC dimension/index error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public PackageResponseBean searchPageAndFilter(PackageSearchRequestBean searchBean, UserAuthority userAuthority) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only NormalSearchResponseBean results are supported; any other result type throws.
     */
    private PackageResponseBean filterSearchResult(PackageResponseBean resultBean, UserAuthority userAuthority) {
        List<DCPreloadNodeBean> preloadNodes = dcPreloadNodeRepo.getAll();
        Set<String> preloadNodeIds = preloadNodes.stream().map(DCPreloadNodeBean::getNodeId).collect(Collectors.toSet());
        SubjectSchemaBean subjectSchemaBean = subjectSchemaCache.getSessionCache("QA_DATA_CENTER_SUBJECT_ID",
                e -> subjectSchemaPersistence.get("QA_DATA_CENTER_SUBJECT_ID").orElse(null));
        if (Objects.isNull(subjectSchemaBean)) {
            throw new AIPreloadDCNotExistException();
        }
        if (resultBean instanceof NormalSearchResponseBean) {
            NormalSearchResponseBean normalSearchResultBean = (NormalSearchResponseBean) resultBean;
            List<PackageItemBean> preloadItems = normalSearchResultBean.getItems().stream()
                    .filter(i -> {
                        // The item's full path is its stored ancestors plus the item itself. For
                        // example, an index with path [R, F1] and id I1 gives [R, F1, I1], and it
                        // is kept if R, F1 or I1 is a preload node id. Items of any other class
                        // get an empty path and are always dropped.
                        List<IdNameBean> pathList = new ArrayList<>();
                        if (i instanceof IndexOptimizeItemBean) {
                            pathList = new ArrayList<>(Arrays.asList(((IndexOptimizeItemBean) i).getPath()));
                            pathList.add(new IdNameBean(i.getId(), ((IndexOptimizeItemBean) i).getName()));
                        } else if (i instanceof DimensionOptimizeItemBean) {
                            pathList = new ArrayList<>(Arrays.asList(((DimensionOptimizeItemBean) i).getPath()));
                            pathList.add(new IdNameBean(i.getId(), ((DimensionOptimizeItemBean) i).getName()));
                        }
                        return this.preloadNodeContains(pathList, preloadNodeIds);
                    }).peek(DCFolderUtils.consumePackageOptimizeItemBean(subjectSchemaBean))
                    .collect(Collectors.toList());
            normalSearchResultBean.setItems(preloadItems);
            // Count and page count both become the number of items left after filtering.
            normalSearchResultBean.setCount(preloadItems.size());
            normalSearchResultBean.setPageCount(preloadItems.size());
            return resultBean;
        } else {
            throw new RuntimeException("Unsupported search result type: " + resultBean.getClass().getSimpleName());
        }
    }

    @Override
    public LocationInfo[] getPackageLocations(String packId) {
        try {
            // Only the first wrapper is used, since a single package id is requested.
            List<FinePositionWrapperVO> positionWrapper = CellManager.getCell().packageCell().getPositions(Collections.singletonList(packId));
            if (!positionWrapper.isEmpty()) {
                List<FinePositionVO> positions = positionWrapper.get(0).getPositions();
                if (CollectionUtils.isEmpty(positions)) {
                    return new LocationInfo[0];
                }
                // 添加根节点信息
                positions.add(new FinePackagePositionVO().setId("__root_group__").setShowName("__root_group__"));
                // After the root is appended, the list is reversed so the root comes first. For
                // example, [A, B] becomes [A, B, root] and then [root, B, A].
                Collections.reverse(positions);
                return positions.stream().map(p -> new LocationInfo(p.getId(), p.getShowName())).toArray(LocationInfo[]::new);
            }
            return new LocationInfo[0];
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The node type picks the lookup. Metrics and dimensions go through the provider with the
     * "P@@@" prefix removed from the id. Packages use getPackageLocations with the id unchanged.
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
                // An unknown type, like a lookup failure, yields an empty path, so that node adds
                // nothing to the preload paths.
                default:
                    break;
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get DC preload node path error:", e);
        }
        return Arrays.stream(locationInfos).map(LocationInfo::getId).collect(Collectors.toSet());
    }

    @Override
    public boolean preloadNodeContains(String nodeId, Set<String> preloadNodes, boolean isIndex) {
        // Starts empty, so a failed provider lookup makes the method return false instead of
        // throwing.
        LocationInfo[] locationInfos = new LocationInfo[0];
        try {
            //判断索引是否在预加载模型中，需要额外获取其所在文件夹的路径
            locationInfos = isIndex ? dcProvider.getIndexLocation(nodeId.replace("P@@@", "")) :
                    dcProvider.getDimensionLocation(nodeId.replace("P@@@", ""));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Check preload nodes failed", e);
        }
        // True when any location id on the node's path is among the preload node ids.
        return Arrays.stream(locationInfos).anyMatch(l -> preloadNodes.contains(l.getId()));
    }

    /**
     * Works like the public overload, but on a path already known, with no provider lookup.
     */
    private boolean preloadNodeContains(List<IdNameBean> path, Set<String> preloadNodes) {
        return path.stream().anyMatch(l -> preloadNodes.contains(l.getId()));
    }

}
