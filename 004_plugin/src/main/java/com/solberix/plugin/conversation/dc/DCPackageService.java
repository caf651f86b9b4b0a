/*
 * Declares data-center package access for a user. It covers browsing one folder or the first-level
 * folders, keyword or paged search with or without filtering, resolving a package's location
 * chain, and checking whether a node's location chain touches a set of preload node IDs.
 */
package com.solberix.plugin.conversation.dc;

import com.solberix.burger.api.request.configuration.search.PackageFilterRequestBean;
import com.solberix.burger.api.request.configuration.search.PackageSearchRequestBean;
import com.solberix.burger.api.request.configuration.search.result.PackageSearchResultBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.provider.api.dc.structure.LocationInfo;

import java.util.Set;

public interface DCPackageService {
    SimpleFolderBean getFilterFolderInfo(String folderId, UserAuthority userAuthority);

    SimpleFolderBean getFilterFirstLevelFolders(UserAuthority userAuthority);

    PackageSearchResultBean searchAndFilter(PackageSearchRequestBean searchBean, UserAuthority userAuthority);

    PackageSearchResultBean search(PackageSearchRequestBean searchBean, UserAuthority userAuthority);

    PackageSearchResultBean searchPageAndFilter(PackageFilterRequestBean searchBean, UserAuthority userAuthority);

    LocationInfo[] getPackageLocations(String packId);

    /**
     * The boolean picks an index location lookup instead of a dimension one.
     */
    boolean preloadNodeContains(String nodeId, Set<String> preloadNodes, boolean isIndex);
}
