package com.solberix.burger.api.request.configuration.packages.search;

import com.solberix.burger.api.request.configuration.packages.PackageResponseBean;

import com.solberix.burger.api.request.configuration.packages.item.PackageItemBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's NormalSearchResponseBean, with only the members the plug-in calls.
 */
public class NormalSearchResponseBean extends PackageResponseBean {
    private List<PackageItemBean> items;

    public List<PackageItemBean> getItems() {
        return items;
    }

    public void setItems(List<PackageItemBean> items) {
        this.items = items;
    }

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    private int pageCount;

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
