package com.solberix.burger.api.response.configuration.model;

import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's BIBusinessModelCollectionResponseBean, with only the members the plug-in calls.
 */
public class BIBusinessModelCollectionResponseBean {
    private List<BIBusinessModelIndexBean> availableModels = new ArrayList<>();

    public List<BIBusinessModelIndexBean> getAvailableModels() {
        return availableModels;
    }
}
