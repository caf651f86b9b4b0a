/*
 * Declares how DC folders and packages are browsed and searched. Folder methods return a
 * SimpleFolderBean for one folder, the first level, all folders or the preload view. Search
 * methods return a PackageResponseBean for plain, filtered, metric-related or paged filtered
 * searches. Further methods give a package's locations and whether a node is among a set of
 * preload nodes.
 */
package com.solberix.plugin.conversation.dc;

import com.solberix.burger.api.request.configuration.packages.PackageResponseBean;
import com.solberix.burger.api.request.configuration.packages.search.PackageSearchRequestBean;
import com.solberix.burger.api.request.configuration.table.TableAvailableRequestBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.provider.api.dc.structure.LocationInfo;

import java.util.Set;

public interface DCPackageService {
    /**
     * Marking interface parameters final places no constraint on implementations.
     */
    SimpleFolderBean getFilterFolderInfo(final String folderId, final UserAuthority userAuthority);

    SimpleFolderBean getFilterFirstLevelFolders(final UserAuthority userAuthority);

    SimpleFolderBean getAllFolderInfo(final UserAuthority userAuthority);

    SimpleFolderBean getDCPreloadFolder(TableAvailableRequestBean requestBean, UserAuthority userAuthority);

    PackageResponseBean searchAndFilter(PackageSearchRequestBean searchBean, UserAuthority userAuthority);

    PackageResponseBean searchAndFilterRelated(String metricId, PackageSearchRequestBean searchBean, UserAuthority userAuthority);

    PackageResponseBean search(PackageSearchRequestBean searchBean, UserAuthority userAuthority);

    PackageResponseBean searchPageAndFilter(PackageSearchRequestBean searchBean, UserAuthority userAuthority);

    /**
     * Unlike the folder and search methods, this lookup and preloadNodeContains take no
     * UserAuthority.
     */
    LocationInfo[] getPackageLocations(String packId);

    boolean preloadNodeContains(final String nodeId, Set<String> preloadNodes, boolean isIndex);

}
