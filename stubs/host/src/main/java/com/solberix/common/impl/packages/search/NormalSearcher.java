package com.solberix.common.impl.packages.search;

import com.solberix.burger.api.request.configuration.packages.PackageResponseBean;
import com.solberix.burger.api.request.configuration.packages.item.PackageItemBean;
import com.solberix.burger.api.request.configuration.packages.item.optimize.DimensionOptimizeItemBean;
import com.solberix.burger.api.request.configuration.packages.item.optimize.IndexOptimizeItemBean;
import com.solberix.burger.api.request.configuration.packages.search.NormalSearchResponseBean;
import com.solberix.burger.api.request.configuration.packages.search.PackageSearchRequestBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import host.SampleData;
import host.SampleDataCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's NormalSearcher, with only the members the plug-in calls. It
 * searches the packages' data-center dimensions and indexes, those of the sample package
 * (host.SampleDataCenter): the items whose name contains the keyword (any case; all items for no
 * keyword), dimensions first, for a user with rights to the sample data set, the first page of
 * them.
 */
public class NormalSearcher {

    public PackageResponseBean search(PackageSearchRequestBean searchBean, UserAuthority userAuthority) throws FineEngineException {
        List<PackageItemBean> found = new ArrayList<>();
        String keyword = searchBean.getKeyword() == null ? "" : searchBean.getKeyword().toLowerCase();
        if (FineSubjectServiceImpl.mayRead(userAuthority)) {
            for (SampleData.Field field : SampleDataCenter.INSTANCE.items(false)) {
                if (field.getName().toLowerCase().contains(keyword)) {
                    DimensionOptimizeItemBean dimension = new DimensionOptimizeItemBean();
                    dimension.setId(SampleDataCenter.itemId(field));
                    dimension.setName(field.getName());
                    dimension.setPath(SampleDataCenter.packagePath());
                    found.add(dimension);
                }
            }
            for (SampleData.Field field : SampleDataCenter.INSTANCE.items(true)) {
                if (field.getName().toLowerCase().contains(keyword)) {
                    IndexOptimizeItemBean index = new IndexOptimizeItemBean();
                    index.setId(SampleDataCenter.itemId(field));
                    index.setName(field.getName());
                    index.setPath(SampleDataCenter.packagePath());
                    found.add(index);
                }
            }
        }
        NormalSearchResponseBean response = new NormalSearchResponseBean();
        response.setItems(SampleData.page(found, 1, searchBean.getPageSize()));
        response.setCount(found.size());
        response.setPageCount(searchBean.getPageSize() < 1 ? 1 : (found.size() + searchBean.getPageSize() - 1) / searchBean.getPageSize());
        return response;
    }
}
