package com.solberix.burger.api.request.configuration.packages.item;

/**
 * Host stand-in: the BI platform's PackageOptimizeItemBean, with only the members the plug-in calls.
 */
public class PackageOptimizeItemBean extends PackageItemBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
