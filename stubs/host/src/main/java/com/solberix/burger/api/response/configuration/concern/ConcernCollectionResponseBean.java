package com.solberix.burger.api.response.configuration.concern;

import com.solberix.burger.api.bean.configuration.concern.ConcernInfoBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's ConcernCollectionResponseBean, with only the members the plug-in calls.
 */
public class ConcernCollectionResponseBean {
    private List<ConcernInfoBean> concernInfoList = new ArrayList<>();

    public List<ConcernInfoBean> getConcernInfoList() {
        return concernInfoList;
    }
}
