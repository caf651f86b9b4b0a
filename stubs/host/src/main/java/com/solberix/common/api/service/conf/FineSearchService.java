package com.solberix.common.api.service.conf;

import com.solberix.burger.api.request.configuration.search.SearchRequestBean;
import com.solberix.burger.api.response.configuration.search.SearchResultBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import host.SampleData;

/**
 * Host stand-in: the BI platform's FineSearchService, with only the members the plug-in calls.
 */
public class FineSearchService {
    /**
     * Searches the user's analysis resources: the sample data set's subject (host.SampleData) is
     * found when the user has rights to it and its name holds the keyword (any name for none).
     */
    public SearchResultBean getAllSearchResultForMyAnalysis(UserAuthority userAuthority, SearchRequestBean request) {
        SearchResultBean result = new SearchResultBean();
        SampleData data = SampleData.get();
        String keyword = request == null ? null : request.getKeyword();
        if (FineSubjectServiceImpl.mayRead(userAuthority) && (keyword == null || data.getSubjectName().contains(keyword))) {
            SimpleSubjectBean subject = new SimpleSubjectBean();
            subject.setId(data.getSubjectId());
            subject.setName(data.getSubjectName());
            result.getSubjectSearchResult().getFindSubjects().add(subject);
        }
        result.getSubjectSearchResult().setSubjectResultCount(result.getSubjectSearchResult().getFindSubjects().size());
        result.getSubjectSearchResult().setSubjectResultPageCount(1);
        return result;
    }
}
