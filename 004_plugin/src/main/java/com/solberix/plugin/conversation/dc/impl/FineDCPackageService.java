/*
 * Serves data-center folder browsing and search results filtered down to preloaded content.
 * Preload nodes from the repository are matched against each dimension's or index's location chain
 * from the DC provider. Folders are kept only if they lie on a preload node's path and, checked
 * recursively, hold a preloaded item. The filtering paths need the preloaded subject schema cached
 * under a fixed key, which feeds a DCFolderUtils reset consumer run on each kept item; search()
 * alone returns unfiltered results.
 */
package com.solberix.plugin.conversation.dc.impl;

import com.solberix.burger.api.request.configuration.search.PackageFilterRequestBean;
import com.solberix.burger.api.request.configuration.search.PackageSearchRequestBean;
import com.solberix.burger.api.request.configuration.search.SearchRequestBean;
import com.solberix.burger.api.request.configuration.search.result.NormalSearchResultBean;
import com.solberix.burger.api.request.configuration.search.result.PackageSearchResultBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.burger.api.response.configuration.model.dimension.SimpleDimensionResponseBean;
import com.solberix.burger.api.response.configuration.model.index.SimpleIndexResponseBean;
import com.solberix.burger.api.response.configuration.search.DimensionSearchResultBean;
import com.solberix.burger.api.response.configuration.search.IndexSearchResultBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FinePackageService;
import com.solberix.common.api.vo.position.FinePackagePositionVO;
import com.solberix.common.api.vo.position.FinePositionVO;
import com.solberix.common.api.vo.position.FinePositionWrapperVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.impl.helper.search.context.SearchContext;
import com.solberix.common.impl.search.conf.CommonSearchConfProviderImpl;
import com.solberix.common.impl.search.model.dimension.CommonDimensionSearchHandlerForPublicData;
import com.solberix.common.impl.search.model.index.CommonIndexSearchHandlerForPublicData;
import com.solberix.common.impl.search.pack.provider.NormalSearchProvider;
import com.solberix.common.impl.search.pack.provider.PackageSearchProvider;
import com.solberix.plugin.conversation.bean.dc.DCPreloadNodeBean;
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
import com.solberix.provider.api.dc.DcIndexDimensionProvider;
import com.solberix.provider.api.dc.DcIndexDimensionProviderFactory;
import com.solberix.provider.api.dc.structure.LocationInfo;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
@Conditional(DCCondition.class)
public class FineDCPackageService implements DCPackageService {
    /**
     * Looked up once per instance from the stable context; supplies folder contents and
     * first-level folders for a user.
     */
    private final FinePackageService finePackageService = StableManager.getContext().getServiceBean(FinePackageService.class);
    /**
     * Backs both the unfiltered search() and the paged searchPageAndFilter().
     */
    private final PackageSearchProvider<NormalSearchResultBean> searchProvider = new NormalSearchProvider();
    /**
     * Queried afresh on every filter call rather than held here.
     */
    private final DCPreloadNodeRepo dcPreloadNodeRepo = ConversationContext.getBean(DCPreloadNodeRepo.class);
    private final DcIndexDimensionProvider dcProvider = DcIndexDimensionProviderFactory.getProvider();
    /**
     * Cast to SchemaPersistence to reach its get(key) lookup for the preloaded subject schema.
     */
    private final SchemaPersistence preloadSubjectSchemaCache = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();

    /**
     * Fetches one folder's full contents for the user and strips them down to preloaded items; an
     * engine failure is logged and rethrown as RuntimeException.
     */
    @Override
    public SimpleFolderBean getFilterFolderInfo(String folderId, UserAuthority userAuthority) {
        try {
            SimpleFolderBean folderBean = finePackageService.getFolderFullInfo(folderId, userAuthority);
            return filterPreloadFolderBean(folderBean, userAuthority);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Get DC folder error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same filtering as getFilterFolderInfo, applied to the first-level folder listing used for
     * search.
     */
    @Override
    public SimpleFolderBean getFilterFirstLevelFolders(UserAuthority userAuthority) {
        try {
            SimpleFolderBean ret = finePackageService.getFirstLevelFoldersForSearch(userAuthority);
            return filterPreloadFolderBean(ret, userAuthority);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Get first level folders error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Mutates the given folder in place and returns the same instance; a null dimension, index or
     * subfolder section is skipped and left as it is.
     */
    private SimpleFolderBean filterPreloadFolderBean(SimpleFolderBean folderBean, UserAuthority userAuthority) {
        List<DCPreloadNodeBean> preloadNodes = dcPreloadNodeRepo.getAll();
        Set<String> preloadNodeIds = preloadNodes.stream().map(DCPreloadNodeBean::getNodeId).collect(Collectors.toSet());
        // Union of the location IDs of every preload node, and a node of an unrecognised type adds
        // nothing. Example: a preloaded metric whose location IDs are A and B adds A and B, so
        // those folders stay browsable without being preload nodes themselves.
        Set<String> preloadNodePath = preloadNodes.stream().map(n -> getNodePath(n.getNodeId(), n.getNodeType())).flatMap(Collection::stream).collect(Collectors.toSet());
        //preloadNodeSet中是否包含了根节点 如果有根节点 则预加载节点会包含所有含有预加载指标/维度的文件夹
        //如果没有根节点，则需要去除路径中的根节点 否则会因为''不在preloadNodes中而被过滤掉
        if (!preloadNodeIds.contains("__root_group__")) {
            preloadNodePath.remove("__root_group__");
        }
        //获取预加载的subjectSchema
        Optional<SubjectSchemaBean> subjectSchemaBeanOptional = preloadSubjectSchemaCache.get("QA_DATA_CENTER_SUBJECT_ID");
        // Thrown before any filtering, so even a folder with nothing to filter fails when the
        // schema has not been preloaded.
        if (!subjectSchemaBeanOptional.isPresent()) {
            throw new AIPreloadDCNotExistException();
        }

        SubjectSchemaBean subjectSchemaBean = subjectSchemaBeanOptional.get();

        if (folderBean.getDimensions() != null && folderBean.getDimensions().getAvailableDimensions() != null) {
            // Keeps a dimension when any ID in its location chain is a preload node, then runs the
            // schema-based model ID reset on each kept one.
            List<SimpleDimensionResponseBean> preloadDimensions = folderBean.getDimensions().getAvailableDimensions().stream()
                    .filter(d -> preloadNodeContains(d.getId(), preloadNodeIds, false))
                    .peek(DCFolderUtils.consumeDimensionResetModelId(subjectSchemaBean)).collect(Collectors.toList());
            folderBean.getDimensions().setAvailableDimensions(preloadDimensions);
        }

        if (folderBean.getIndexes() != null && folderBean.getIndexes().getAvailableIndexes() != null) {
            List<SimpleIndexResponseBean> preloadIndexes = folderBean.getIndexes().getAvailableIndexes().stream()
                    .filter(i -> preloadNodeContains(i.getId(), preloadNodeIds, true))
                    .peek(DCFolderUtils.consumeIndexResetModelId(subjectSchemaBean)).collect(Collectors.toList());
            folderBean.getIndexes().setAvailableIndexes(preloadIndexes);
        }

        if (folderBean.getFolders() != null) {
            // A subfolder survives only if one of its package locations is in preloadNodePath and
            // it really holds a preloaded item below. The path test runs first, so the recursive
            // check, which fetches folders, is only reached for folders on a preload path.
            List<SimpleFolderBean> preloadFolder = folderBean.getFolders().stream()
                    .filter(f -> Arrays.stream(getPackageLocations(f.getId())).anyMatch(l -> preloadNodePath.contains(l.getId())))
                    .filter(f -> folderContainsIndexOrDimension(f.getId(), preloadNodeIds, userAuthority))
                    .collect(Collectors.toList());
            folderBean.setFolders(preloadFolder);
        }

        return folderBean;
    }

    /**
     * Depth-first search of a folder subtree that makes one getFolderFullInfo call per visited
     * folder and returns true on the first preloaded dimension or index. Any failure, including
     * one from preloadNodeContains, is logged and counts as false for that folder only, so a
     * sibling can still make the parent true.
     */
    private boolean folderContainsIndexOrDimension(String folderId, Set<String> preloadNodeIds, UserAuthority userAuthority) {
        try {
            SimpleFolderBean folderBean = finePackageService.getFolderFullInfo(folderId, userAuthority);
            if (folderBean.getDimensions() != null && folderBean.getDimensions().getAvailableDimensions() != null) {
                if (folderBean.getDimensions().getAvailableDimensions().stream().anyMatch(d -> preloadNodeContains(d.getId(), preloadNodeIds, false))) {
                    return true;
                }
            }
            if (folderBean.getIndexes() != null && folderBean.getIndexes().getAvailableIndexes() != null) {
                if (folderBean.getIndexes().getAvailableIndexes().stream().anyMatch(i -> preloadNodeContains(i.getId(), preloadNodeIds, true))) {
                    return true;
                }
            }

            return folderBean.getFolders() != null && folderBean.getFolders().stream().anyMatch(f -> folderContainsIndexOrDimension(f.getId(), preloadNodeIds, userAuthority));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Check folder contains index or dimension error", e);
            return false;
        }
    }

    /**
     * Copies the keyword, page index and page size into a new request and runs index search, then
     * dimension search, on one shared context. It then filters both halves to preloaded items. Any
     * exception, including the missing-schema one from filtering, reaches the caller wrapped in
     * RuntimeException.
     */
    @Override
    public PackageSearchResultBean searchAndFilter(PackageSearchRequestBean searchBean, UserAuthority userAuthority) {
        SearchRequestBean searchInfo = new SearchRequestBean();
        searchInfo.setKeyword(searchBean.getKeyword());
        searchInfo.setPageIndex(searchBean.getPageIndex());
        searchInfo.setPageSize(searchBean.getPageSize());
        SearchContext searchContext = SearchContext.create(userAuthority,
                searchInfo,
                CommonSearchConfProviderImpl.create(searchInfo, userAuthority),
                false,
                false);

        try {
            NormalSearchResultBean searchResultBean = new NormalSearchResultBean();
            IndexSearchResultBean indexSearchResultBean = (IndexSearchResultBean) new CommonIndexSearchHandlerForPublicData().search(searchContext);
            searchResultBean.setIndexSearchResult(indexSearchResultBean);
            DimensionSearchResultBean dimensionSearchResultBean = (DimensionSearchResultBean) new CommonDimensionSearchHandlerForPublicData().search(searchContext);
            searchResultBean.setDimensionSearchResult(dimensionSearchResultBean);
            return filterSearchResult(searchResultBean, userAuthority);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Search DC dimension/index error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Unfiltered: returns every matching dimension and index, preloaded or not.
     */
    @Override
    public PackageSearchResultBean search(PackageSearchRequestBean searchBean, UserAuthority userAuthority) {
        try {
            return searchProvider.search(searchBean, userAuthority);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Search all DC dimension/index error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches one page of results for the request's filter, then restricts it to preloaded items.
     */
    @Override
    public PackageSearchResultBean searchPageAndFilter(PackageFilterRequestBean searchBean, UserAuthority userAuthority) {
        try {
            PackageSearchResultBean resultBean = searchProvider.page(searchBean, userAuthority);
            return filterSearchResult(resultBean, userAuthority);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Search DC dimension/index page error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Only NormalSearchResultBean is supported, and any other result type throws. The two halves
     * are filtered independently and the same instance is returned.
     */
    private PackageSearchResultBean filterSearchResult(PackageSearchResultBean resultBean, UserAuthority userAuthority) {
        List<DCPreloadNodeBean> preloadNodes = dcPreloadNodeRepo.getAll();
        Set<String> preloadNodeIds = preloadNodes.stream().map(DCPreloadNodeBean::getNodeId).collect(Collectors.toSet());
        //获取预加载的subjectSchema
        Optional<SubjectSchemaBean> subjectSchemaBeanOptional = preloadSubjectSchemaCache.get("QA_DATA_CENTER_SUBJECT_ID");
        if (!subjectSchemaBeanOptional.isPresent()) {
            throw new AIPreloadDCNotExistException();
        }

        SubjectSchemaBean subjectSchemaBean = subjectSchemaBeanOptional.get();

        if (resultBean instanceof NormalSearchResultBean) {
            NormalSearchResultBean normalSearchResultBean = (NormalSearchResultBean) resultBean;
            try {
                DimensionSearchResultBean dimensionSearchResult = normalSearchResultBean.getDimensionSearchResult();
                // A null anywhere along this chain is logged and leaves the dimension half
                // unchanged, because the list is only replaced after collect finishes; the index
                // half below is still filtered.
                List<SimpleDimensionResponseBean> preloadDimensions = dimensionSearchResult.getFindDimensions().getAvailableDimensions().stream()
                        .filter(d -> preloadNodeContains(d.getId(), preloadNodeIds, false))
                        .peek(DCFolderUtils.consumeDimensionResetModelId(subjectSchemaBean)).collect(Collectors.toList());
                dimensionSearchResult.getFindDimensions().setAvailableDimensions(preloadDimensions);
                // The count becomes the size of the kept list, e.g. 10 dimensions found with 3
                // preloaded gives 3.
                dimensionSearchResult.setDimensionResultCount(preloadDimensions.size());
            } catch (NullPointerException e) {
                FineLoggerFactory.getLogger().error("filter DC preload dimension error: ", e);
            }

            try {
                IndexSearchResultBean indexSearchResult = normalSearchResultBean.getIndexSearchResult();
                List<SimpleIndexResponseBean> preloadIndexes = indexSearchResult.getFindIndexes().getAvailableIndexes().stream()
                        .filter(i -> preloadNodeContains(i.getId(), preloadNodeIds, true))
                        .peek(DCFolderUtils.consumeIndexResetModelId(subjectSchemaBean)).collect(Collectors.toList());
                indexSearchResult.getFindIndexes().setAvailableIndexes(preloadIndexes);
                indexSearchResult.setIndexResultCount(preloadIndexes.size());
            } catch (NullPointerException e) {
                FineLoggerFactory.getLogger().error("filter DC preload index error: ", e);
            }
            return resultBean;
        } else {
            throw new RuntimeException("Unsupported search result type: " + resultBean.getClass().getSimpleName());
        }
    }

    /**
     * Builds a package's location chain from the package cell's positions, appends a synthetic
     * root position and reverses the list so the root comes first. Example: [P2, P1] becomes [P2,
     * P1, root], then [root, P1, P2]. No wrapper or no positions gives an empty array, and engine
     * errors are rethrown unchecked.
     */
    @Override
    public LocationInfo[] getPackageLocations(String packId) {
        try {
            List<FinePositionWrapperVO> positionWrapper = CellManager.getCell().packageCell().getPositions(Collections.singletonList(packId));
            if (!positionWrapper.isEmpty()) {
                List<FinePositionVO> positions = positionWrapper.get(0).getPositions();
                if (CollectionUtils.isEmpty(positions)){
                    return new LocationInfo[0];
                }
                // Appends to the list returned by getPositions, so that list must be mutable.
                positions.add(new FinePackagePositionVO().setId("__root_group__").setShowName("__root_group__"));
                Collections.reverse(positions);
                return positions.stream().map(p -> new LocationInfo(p.getId(), p.getShowName())).toArray(LocationInfo[]::new);
            } else {
                return new LocationInfo[0];
            }
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps a preload node to the set of IDs on its location chain, choosing the lookup by node
     * type. Types other than Metric, Dimension and Package keep the empty array and give an empty
     * set; a null type makes the switch throw, which is wrapped like any lookup failure.
     */
    private Set<String> getNodePath(String nodeId, String type) {
        LocationInfo[] locationInfos = new LocationInfo[0];
        try {
            switch (type) {
                case "Metric":
                    locationInfos = dcProvider.getIndexLocation(nodeId);
                    break;
                case "Dimension":
                    locationInfos = dcProvider.getDimensionLocation(nodeId);
                    break;
                case "Package":
                    locationInfos = getPackageLocations(nodeId);
                    break;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return Arrays.stream(locationInfos).map(LocationInfo::getId).collect(Collectors.toSet());
    }

    /**
     * An item counts as preloaded when any ID in its index or dimension location chain is in the
     * given set. Example: a dimension located under [root, F1, F2] with preload set {F1} matches.
     * Lookup errors are logged and rethrown unchecked.
     */
    @Override
    public boolean preloadNodeContains(String nodeId, Set<String> preloadNodes, boolean isIndex) {
        LocationInfo[] locationInfos;
        try {
            locationInfos = isIndex ? dcProvider.getIndexLocation(nodeId) : dcProvider.getDimensionLocation(nodeId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Check preload nodes failed", e);
            throw new RuntimeException(e);
        }

        return Arrays.stream(locationInfos).anyMatch(l -> preloadNodes.contains(l.getId()));
    }
}
