package com.solberix.burger.api.response.configuration.publish;

import java.util.List;

/**
 * Host stand-in: the BI platform's SubjectPublishResourceInfoBean, with only the members the plug-in calls.
 */
public class SubjectPublishResourceInfoBean {

    private List<ResourceInfo> resourceList;

    public List<ResourceInfo> getResourceList() {
        return resourceList;
    }

    public void setResourceList(List<ResourceInfo> resourceList) {
        this.resourceList = resourceList;
    }

    /**
     * One published resource of the subject; item type 1 is a dashboard.
     */
    public static class ResourceInfo {

        private String id;

        private String name;

        private int itemType;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getItemType() {
            return itemType;
        }

        public void setItemType(int itemType) {
            this.itemType = itemType;
        }
    }
}
