package com.solberix.plugin.conversation.dc;

import com.solberix.burger.api.request.configuration.packages.PackageResponseBean;
import com.solberix.burger.api.request.configuration.packages.search.PackageSearchRequestBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.provider.api.dc.structure.LocationInfo;

import java.util.Set;

/**
 * Folder and package lookups take the caller's UserAuthority, but getPackageLocations and
 * preloadNodeContains take no authority.
 */
public interface DCPackageService {
    /**
     * 获取过滤后的文件夹信息。
     *
     * @param id 文件夹的标识符。
     * @param userAuthority 用户权限对象，包含用户身份和权限信息。
     * @return SimpleFolderBean 返回一个SimpleFolderBean对象，该对象包含过滤后的文件夹信息。
     */
    SimpleFolderBean getFilterFolderInfo(String id, UserAuthority userAuthority); // 接口方法，用于获取过滤后的文件夹信息

    /**
     * 获取过滤后的第一级文件夹信息。
     *
     * @param dcUserAuthority 用户权限信息。
     * @return 返回一个包含文件夹信息的SimpleFolderBean对象。
     */
    SimpleFolderBean getFilterFirstLevelFolders(UserAuthority dcUserAuthority);


    /**
     * Unlike getFilterFolderInfo, this takes no folder id, only the authority.
     */
    SimpleFolderBean getAllFolderInfo(UserAuthority userAuthority);

    /**
     * 根据请求体和用户权限，搜索并过滤符合条件的数据包信息。
     *
     * @param searchBean 包搜索请求体，包含用于过滤数据的条件。
     * @param dcUserAuthority 用户权限对象。
     * @return PackageResponseBean 返回一个包含过滤后数据包信息的响应体。
     */
    PackageResponseBean searchAndFilter(PackageSearchRequestBean searchBean, UserAuthority dcUserAuthority); // 接口方法，用于搜索和过滤包信息

    //该方法会考虑引用主题
    PackageResponseBean searchAndFilterRelated(String metricId, PackageSearchRequestBean searchBean, UserAuthority dcUserAuthority);

    /**
     * 根据给定的包搜索请求和用户权限，搜索并返回结果。
     *
     * @param searchBean 包搜索请求体，包含搜索条件。
     * @param dcUserAuthority 执行搜索操作的用户的权限。
     * @return 返回包含搜索结果的包响应体。
     */
    PackageResponseBean search(PackageSearchRequestBean searchBean, UserAuthority dcUserAuthority);

    /**
     * Takes the same request and authority arguments as searchAndFilter.
     */
    PackageResponseBean searchPageAndFilter(PackageSearchRequestBean searchBean, UserAuthority dcUserAuthority);

    LocationInfo[] getPackageLocations(String packId);

    boolean preloadNodeContains(String nodeId, Set<String> preloadNodes, boolean isIndex);
}
