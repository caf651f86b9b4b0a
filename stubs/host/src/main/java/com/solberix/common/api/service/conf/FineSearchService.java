package com.solberix.common.api.service.conf;

import com.solberix.burger.api.request.configuration.search.SearchRequestBean;
import com.solberix.burger.api.response.configuration.search.SearchResultBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the BI platform's FineSearchService, with only the members the plug-in calls.
 */
public class FineSearchService {
    /**
     * Searches the user's analysis resources. This host keeps no subjects of its own, so nothing is
     * found.
     */
    public SearchResultBean getAllSearchResultForMyAnalysis(UserAuthority userAuthority, SearchRequestBean request) {
        return new SearchResultBean();
    }
}
