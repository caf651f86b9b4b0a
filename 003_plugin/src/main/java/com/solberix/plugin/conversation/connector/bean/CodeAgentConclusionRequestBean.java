/*
 * Request payload that pairs the current query sentence with the results produced for it. create
 * fills a fresh instance through setters. convertQueryResult walks the chart results in index
 * order, puts each one's field names, field data and number unit types into a DSLResultBean, and
 * wraps that with the intention at the same index in a QueryResultBean. The knowledge-carrying
 * subclass reuses convertQueryResult, so both request shapes convert results the same way. equals
 * and hashCode compare or fold each field in declaration order and treat two nulls as equal.
 */
package com.solberix.plugin.conversation.connector.bean;

import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CodeAgentConclusionRequestBean {
    private QuerySentence curSentence;
    private List<QueryResultBean> results;

    public static CodeAgentConclusionRequestBean create(
            QuerySentence curSentence,
            List<ChartDataBean> results,
            List<Intention> intentions) {
        CodeAgentConclusionRequestBean codeAgentConclusionRequestBean = new CodeAgentConclusionRequestBean();
        codeAgentConclusionRequestBean.setCurSentence(curSentence);
        List<QueryResultBean> queryResultBeans = convertQueryResult(results, intentions);
        codeAgentConclusionRequestBean.setResults(queryResultBeans);
        return codeAgentConclusionRequestBean;
    }

    /**
     * Never returns null, and an empty results list yields an empty list. results must be
     * non-null, and intentions must hold at least results.size() entries or get(i) throws; extra
     * intentions are ignored. For example, two results with three intentions give two
     * QueryResultBeans, paired with intentions 0 and 1.
     */
    @NotNull
    protected static List<QueryResultBean> convertQueryResult(List<ChartDataBean> results, List<Intention> intentions) {
        List<QueryResultBean> queryResultBeans = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            DSLResultBean queryResult = new DSLResultBean();
            ChartDataBean chartDataBean = results.get(i);
            queryResult.setFields(chartDataBean.getFieldNames());
            queryResult.setData(chartDataBean.getFieldData());
            queryResult.setMetricUnits(chartDataBean.getNumberUnitTypes());
            // Index i ties each result to its intention, so reordering either list before the call
            // changes which intention each result is reported under.
            queryResultBeans.add(new QueryResultBean(intentions.get(i), queryResult));
        }
        return queryResultBeans;
    }

    public QuerySentence getCurSentence() {
        return curSentence;
    }

    public List<QueryResultBean> getResults() {
        return results;
    }

    public void setCurSentence(QuerySentence curSentence) {
        this.curSentence = curSentence;
    }

    public void setResults(List<QueryResultBean> results) {
        this.results = results;
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) return true;
        if (!(o instanceof CodeAgentConclusionRequestBean)) return false;
        final CodeAgentConclusionRequestBean other = (CodeAgentConclusionRequestBean) o;
        // Asks the other object whether it accepts this one, so a subclass that narrows canEqual
        // is refused from both sides and a.equals(b) agrees with b.equals(a).
        if (!other.canEqual((Object) this)) return false;
        final Object this$curSentence = this.getCurSentence();
        final Object other$curSentence = other.getCurSentence();
        if (this$curSentence == null ? other$curSentence != null : !this$curSentence.equals(other$curSentence))
            return false;
        final Object this$results = this.getResults();
        final Object other$results = other.getResults();
        if (this$results == null ? other$results != null : !this$results.equals(other$results)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CodeAgentConclusionRequestBean;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $curSentence = this.getCurSentence();
        result = result * PRIME + ($curSentence == null ? 43 : $curSentence.hashCode());
        final Object $results = this.getResults();
        // With both fields null the hash is (1*59+43)*59+43 = 6061.
        result = result * PRIME + ($results == null ? 43 : $results.hashCode());
        return result;
    }

    public String toString() {
        return "CodeAgentConclusionRequestBean(curSentence=" + this.getCurSentence() + ", results=" + this.getResults() + ")";
    }
}
