package com.solberix.burger.api.request.configuration.packages;

import com.solberix.burger.api.request.configuration.packages.item.PackageItemBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's PackageResponseBean, with only the members the plug-in calls.
 */
public class PackageResponseBean {
    private List<PackageItemBean> items = new ArrayList<>();

    public List<PackageItemBean> getItems() {
        return items;
    }

    public void setItems(List<PackageItemBean> items) {
        this.items = items;
    }
}
