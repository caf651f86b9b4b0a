package com.solberix.common.impl.packages.search;

import com.solberix.burger.api.request.configuration.packages.PackageResponseBean;
import com.solberix.burger.api.request.configuration.packages.search.NormalSearchResponseBean;
import com.solberix.burger.api.request.configuration.packages.search.PackageSearchRequestBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.FineEngineException;

import java.util.ArrayList;

/**
 * Host stand-in: the BI platform's NormalSearcher, with only the members the plug-in calls. It searches
 * the BI engine's packages, which are not rebuilt: the stand-in holds no packages, so every search finds
 * no items.
 */
public class NormalSearcher {

    public PackageResponseBean search(PackageSearchRequestBean searchBean, UserAuthority userAuthority) throws FineEngineException {
        NormalSearchResponseBean response = new NormalSearchResponseBean();
        response.setItems(new ArrayList<>());
        response.setCount(0);
        response.setPageCount(0);
        return response;
    }
}
