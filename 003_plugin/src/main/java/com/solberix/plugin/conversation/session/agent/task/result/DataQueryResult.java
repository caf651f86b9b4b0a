/*
 * Holds the outcome of one data query task: the table of rows returned, the query text after
 * updating, and a contract know-how string. Through AgentTaskResult it reports itself as a
 * DataQuery task, returning the updated query as its query and the table as its data. Equality,
 * hashing and toString cover all three fields null-safely, and the nested ResultData does the same
 * for its column names and rows. An instance built with the no-argument constructor has every
 * field null, and its toString text is what StreamReportGenerateTask appends when padding data
 * results.
 */
package com.solberix.plugin.conversation.session.agent.task.result;

import com.solberix.plugin.conversation.session.agent.bean.AgentTaskType;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskResult;

import java.util.List;

/**
 * `DataQueryResult` 类实现了 `AgentTaskResult` 接口，用于封装数据查询任务的结果。
 * <p>
 * 此类用于持有查询数据的结果集，包括数据字段和数据值、更新后的查询字符串以及合同相关的知识查询结果。
 * 它提供获取、修改和比较这些数据结果的基本功能，同时还提供了一些重写的方法，如 `toString` 和 `hashCode` 等。
 * </p>
 *
 * @see AgentTaskResult 任务结果的一般接口。
 */
public class DataQueryResult implements AgentTaskResult<DataQueryResult.ResultData> {

    /**
     * 查询结果的数据部分，包含字段名和字段值。
     */
    private ResultData resultData;

    /**
     * 更新后的查询字符串。
     */
    private String updatedQuery;

    /**
     * 与合同相关的知识查询结果。
     */
    private String contractKnowHowResult;

    /**
     * The interface's query is the updated query; it is null until setUpdatedQuery or the full
     * constructor provides it.
     */
    @Override
    public String getQuery() {
        return updatedQuery;
    }

    @Override
    public ResultData getData() {
        return resultData;
    }

    /**
     * A fixed type tag that does not depend on field values, so even an empty instance reports
     * DataQuery.
     */
    @Override
    public AgentTaskType getType() {
        return AgentTaskType.DataQuery;
    }

    public ResultData getResultData() {
        return resultData;
    }

    public String getUpdatedQuery() {
        return updatedQuery;
    }

    public String getContractKnowHowResult() {
        return contractKnowHowResult;
    }

    public void setResultData(ResultData resultData) {
        this.resultData = resultData;
    }

    public void setUpdatedQuery(String updatedQuery) {
        this.updatedQuery = updatedQuery;
    }

    public void setContractKnowHowResult(String contractKnowHowResult) {
        this.contractKnowHowResult = contractKnowHowResult;
    }

    @Override
    public boolean equals(Object o) {
        // Two results are equal when all three fields match by equals, with null matching only
        // null; ResultData equality in turn compares names and rows.
        if (o == this) return true;
        if (!(o instanceof DataQueryResult)) return false;
        final DataQueryResult other = (DataQueryResult) o;
        // canEqual lets a subclass that overrides it refuse equality, which keeps equals symmetric
        // when either side is a subclass.
        if (!other.canEqual(this)) return false;
        final Object this$resultData = this.getResultData();
        final Object other$resultData = other.getResultData();
        if (this$resultData == null ? other$resultData != null : !this$resultData.equals(other$resultData)) return false;
        final Object this$updatedQuery = this.getUpdatedQuery();
        final Object other$updatedQuery = other.getUpdatedQuery();
        if (this$updatedQuery == null ? other$updatedQuery != null : !this$updatedQuery.equals(other$updatedQuery))
            return false;
        final Object this$contractKnowHowResult = this.getContractKnowHowResult();
        final Object other$contractKnowHowResult = other.getContractKnowHowResult();
        if (this$contractKnowHowResult == null ? other$contractKnowHowResult != null : !this$contractKnowHowResult.equals(other$contractKnowHowResult))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DataQueryResult;
    }

    @Override
    public int hashCode() {
        // Folds the three fields with multiplier 59 and uses 43 for a null field. With all fields
        // null the result is ((1*59+43)*59+43)*59+43 = 357642. It uses the same fields as equals,
        // so equal objects hash alike.
        final int PRIME = 59;
        int result = 1;
        final Object $resultData = this.getResultData();
        result = result * PRIME + ($resultData == null ? 43 : $resultData.hashCode());
        final Object $updatedQuery = this.getUpdatedQuery();
        result = result * PRIME + ($updatedQuery == null ? 43 : $updatedQuery.hashCode());
        final Object $contractKnowHowResult = this.getContractKnowHowResult();
        result = result * PRIME + ($contractKnowHowResult == null ? 43 : $contractKnowHowResult.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // StreamReportGenerateTask stores this text as padding, so an empty instance renders as
        // DataQueryResult(resultData=null, updatedQuery=null, contractKnowHowResult=null);
        // changing the format changes what the report assistant receives.
        return "DataQueryResult(resultData=" + this.getResultData() + ", updatedQuery=" + this.getUpdatedQuery() + ", contractKnowHowResult=" + this.getContractKnowHowResult() + ")";
    }

    /**
     * Stores the given references as they are, including nulls and the caller's ResultData object.
     */
    public DataQueryResult(ResultData resultData, String updatedQuery, String contractKnowHowResult) {
        this.resultData = resultData;
        this.updatedQuery = updatedQuery;
        this.contractKnowHowResult = contractKnowHowResult;
    }

    /**
     * Leaves all fields null until setters fill them; two such instances are equal to each other.
     */
    public DataQueryResult() {
    }

    /**
     * `ResultData` 类用于封装查询结果的数据部分，包含字段名和相应的数据。
     * 它以字段名列表和逐行数据的形式存储结构化数据。
     */
    public static class ResultData {
        /**
         * 字段名列表，标识查询所获取的数据字段的名字。
         */
        private List<String> fieldNames;
        /**
         * 字段数据，即二维列表，每个内部列表表示一个记录，每个字段都是记录中的一个值。
         */
        private List<List<String>> fieldData;

        public List<String> getFieldNames() {
            return this.fieldNames;
        }

        public List<List<String>> getFieldData() {
            return this.fieldData;
        }

        public void setFieldNames(List<String> fieldNames) {
            this.fieldNames = fieldNames;
        }

        public void setFieldData(List<List<String>> fieldData) {
            this.fieldData = fieldData;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof ResultData)) return false;
            final ResultData other = (ResultData) o;
            // Follows the same pattern as the outer equals: canEqual first, then a null-safe
            // comparison of column names and of rows. List equality goes element by element in
            // order, so the same rows in another order are not equal.
            if (!other.canEqual((Object) this)) return false;
            final Object this$fieldNames = this.getFieldNames();
            final Object other$fieldNames = other.getFieldNames();
            if (this$fieldNames == null ? other$fieldNames != null : !this$fieldNames.equals(other$fieldNames))
                return false;
            final Object this$fieldData = this.getFieldData();
            final Object other$fieldData = other.getFieldData();
            if (this$fieldData == null ? other$fieldData != null : !this$fieldData.equals(other$fieldData))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ResultData;
        }

        @Override
        public int hashCode() {
            // With both lists null the result is (1*59+43)*59+43 = 6061; list hash codes depend on
            // element order, which matches equals.
            final int PRIME = 59;
            int result = 1;
            final Object $fieldNames = this.getFieldNames();
            result = result * PRIME + ($fieldNames == null ? 43 : $fieldNames.hashCode());
            final Object $fieldData = this.getFieldData();
            result = result * PRIME + ($fieldData == null ? 43 : $fieldData.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "DataQueryResult.ResultData(fieldNames=" + this.getFieldNames() + ", fieldData=" + this.getFieldData() + ")";
        }

        /**
         * Both lists are kept by reference, so later changes the caller makes to them show up in
         * this object.
         */
        public ResultData(List<String> fieldNames, List<List<String>> fieldData) {
            this.fieldNames = fieldNames;
            this.fieldData = fieldData;
        }

        public ResultData() {
        }
    }
}
