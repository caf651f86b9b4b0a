package com.solberix.burger.api.response.configuration.model.index;

import java.util.List;

/**
 * Host stand-in: the BI platform's IndexCollectionResponseBean, with only the members the plug-in calls.
 */
public class IndexCollectionResponseBean {
    private List<SimpleIndexResponseBean> availableIndexes;

    public List<SimpleIndexResponseBean> getAvailableIndexes() {
        return availableIndexes;
    }

    public void setAvailableIndexes(List<SimpleIndexResponseBean> availableIndexes) {
        this.availableIndexes = availableIndexes;
    }
}
