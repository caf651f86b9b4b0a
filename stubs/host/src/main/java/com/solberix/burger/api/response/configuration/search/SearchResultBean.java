package com.solberix.burger.api.response.configuration.search;

import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's SearchResultBean, with only the members the plug-in calls.
 */
public class SearchResultBean {
    private SubjectSearchResult subjectSearchResult = new SubjectSearchResult();

    public SubjectSearchResult getSubjectSearchResult() {
        return subjectSearchResult;
    }

    /**
     * The subjects a search found: those whose name contains the keyword (find) and those that
     * match it exactly (match), with the total and the count on the current page.
     */
    public static class SubjectSearchResult {
        private List<SimpleSubjectBean> findSubjects = new ArrayList<>();
        private List<SimpleSubjectBean> matchSubjects = new ArrayList<>();
        private int subjectResultCount;
        private int subjectResultPageCount;

        public List<SimpleSubjectBean> getFindSubjects() {
            return findSubjects;
        }

        public void setFindSubjects(List<SimpleSubjectBean> findSubjects) {
            this.findSubjects = findSubjects;
        }

        public List<SimpleSubjectBean> getMatchSubjects() {
            return matchSubjects;
        }

        public int getSubjectResultCount() {
            return subjectResultCount;
        }

        public void setSubjectResultCount(int subjectResultCount) {
            this.subjectResultCount = subjectResultCount;
        }

        public int getSubjectResultPageCount() {
            return subjectResultPageCount;
        }

        public void setSubjectResultPageCount(int subjectResultPageCount) {
            this.subjectResultPageCount = subjectResultPageCount;
        }
    }
}
