/*
 * Pairs one intention with the DSLResultBean produced for it.
 * CodeAgentConclusionRequestBean.convertQueryResult creates one per chart result through the
 * two-argument constructor. Setters allow either part to be replaced later, and equals and
 * hashCode compare intent first, then dslResult.
 */
package com.solberix.plugin.conversation.connector.bean;

import com.solberix.plugin.ai.base.model.intent.Intention;

public class QueryResultBean {
    private Intention intent;
    private DSLResultBean dslResult;

    public Intention getIntent() {
        return intent;
    }

    public DSLResultBean getDslResult() {
        return dslResult;
    }

    public void setIntent(Intention intent) {
        this.intent = intent;
    }

    public void setDslResult(DSLResultBean dslResult) {
        this.dslResult = dslResult;
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) return true;
        if (!(o instanceof QueryResultBean)) return false;
        final QueryResultBean other = (QueryResultBean) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$intent = this.getIntent();
        final Object other$intent = other.getIntent();
        if (this$intent == null ? other$intent != null : !this$intent.equals(other$intent)) return false;
        final Object this$dslResult = this.getDslResult();
        final Object other$dslResult = other.getDslResult();
        // dslResult equality goes down to DSLResultBean.equals, which compares fields, data and
        // metricUnits.
        if (this$dslResult == null ? other$dslResult != null : !this$dslResult.equals(other$dslResult)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof QueryResultBean;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $intent = this.getIntent();
        result = result * PRIME + ($intent == null ? 43 : $intent.hashCode());
        final Object $dslResult = this.getDslResult();
        result = result * PRIME + ($dslResult == null ? 43 : $dslResult.hashCode());
        // With both fields null the hash is 102*59+43 = 6061.
        return result;
    }

    public String toString() {
        return "QueryResultBean(intent=" + this.getIntent() + ", dslResult=" + this.getDslResult() + ")";
    }

    /**
     * As the only declared constructor, it removes Java's implicit no-argument constructor, so
     * every instance needs both values passed in; either may be null.
     */
    public QueryResultBean(Intention intent, DSLResultBean dslResult) {

        this.intent = intent;

        this.dslResult = dslResult;
    }
}
