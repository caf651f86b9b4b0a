/*
 * Carries the same query sentence and converted results as its parent, plus a list of knowledge
 * entries. The static create fills a fresh instance through setters: it hands the pairing of chart
 * results with intentions to the inherited convertQueryResult, then attaches the knowledge list as
 * given. Equality, hashing and toString look at knowledges alone; the inherited curSentence and
 * results take no part in them.
 */
package com.solberix.plugin.conversation.connector.bean;

import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;

import java.util.List;

public class CodeAgentConclusionKnowledgeRequestBean extends CodeAgentConclusionRequestBean {
    private List<KnowledgeBean> knowledges;

    public static CodeAgentConclusionKnowledgeRequestBean create(QuerySentence curSentence,
                                                              List<ChartDataBean> results, List<Intention> intentions,
                                                              List<KnowledgeBean> knowledgeBeans) {
        CodeAgentConclusionKnowledgeRequestBean codeAgentConclusionRequestBean = new CodeAgentConclusionKnowledgeRequestBean();
        codeAgentConclusionRequestBean.setCurSentence(curSentence);
        // This is the same pairing as the parent's create: results and intentions are matched by
        // index, so intentions must have at least as many entries as results.
        List<QueryResultBean> queryResultBeans = convertQueryResult(results, intentions);
        codeAgentConclusionRequestBean.setResults(queryResultBeans);
        codeAgentConclusionRequestBean.setKnowledges(knowledgeBeans);
        return codeAgentConclusionRequestBean;
    }

    public List<KnowledgeBean> getKnowledges() {
        return knowledges;
    }

    public void setKnowledges(List<KnowledgeBean> knowledges) {
        this.knowledges = knowledges;
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) return true;
        if (!(o instanceof CodeAgentConclusionKnowledgeRequestBean)) return false;
        final CodeAgentConclusionKnowledgeRequestBean other = (CodeAgentConclusionKnowledgeRequestBean) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$knowledges = this.getKnowledges();
        final Object other$knowledges = other.getKnowledges();
        if (this$knowledges == null ? other$knowledges != null : !this$knowledges.equals(other$knowledges))
            return false;
        return true;
    }

    /**
     * Overridden so that CodeAgentConclusionRequestBean.equals, which calls other.canEqual(this),
     * returns false when a plain parent is compared against this subclass, keeping equals
     * symmetric in both directions.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CodeAgentConclusionKnowledgeRequestBean;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $knowledges = this.getKnowledges();
        // With knowledges null the hash is 1*59+43 = 102.
        result = result * PRIME + ($knowledges == null ? 43 : $knowledges.hashCode());
        return result;
    }

    public String toString() {
        return "CodeAgentConclusionKnowledgeRequestBean(knowledges=" + this.getKnowledges() + ")";
    }
}
