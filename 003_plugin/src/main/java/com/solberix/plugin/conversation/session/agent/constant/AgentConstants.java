/*
 * Holds shared string constants: Chinese labels for company fields, a contract table and database,
 * the task kinds (online query, knowledge base, database, report generation), case-record columns,
 * a tag name and a fixed online-query question, plus two integer limits.
 */
package com.solberix.plugin.conversation.session.agent.constant;

public class AgentConstants {

    public static final String FANRUAN = "蓝鲸";
    public static final String FANRUAN_SOFTWARER = "蓝鲸软件";

    public static final String COMPANY_ID = "公司ID";
    public static final String COMPANY_NAME = "公司名称";

    public static final String CONTRACT_COMPANY_NAME_TABLE = "合同金额公司名称表";
    public static final String CONTRACT_COMPANY_DATABASE = "合同金额公司名称数据库";

    public static final String ONLINE_QUERY = "联网查询";
    public static final String KNOWLEDGE_BASE = "知识库";
    public static final String DATABASE = "数据库";
    public static final String GENERATE_REPORT = "生成报告";

    public static final String CASE_NAME = "案例名称";
    public static final String CASE_INTRODUCTION = "案例简介";
    public static final String CASE_LINK = "案例链接";

    public static final String CUSTOMER = "客户";
    /**
     * The header text ContractDataQueryTask looks for to find the case column.
     */
    public static final String CASE = "案例";

    public static final String KNOWHOW_AGENT_TAG_NAME = "KnowHow智能问数";


    /**
     * Asks for a company's founding time, headquarters, key leaders, annual revenue, ownership
     * type, specialist-enterprise status and main business, then its position in its industry
     * chain.
     */
    public static final String KNOWHOW_ONLINE_QUERY_QUESTION = "具体是一下两点：1. 企业成立于什么时间，总部在哪里，重点领导人有谁，年营收多少，企业性质是国企还是民营，是否属于专精特新企业，主营业务是什么？2. 展开客户所在行业的产业链，说明该企业在产业链中的位置";

    public static final int DATA_LIMIT = 10;

    public static final int KNOWLEDGE_LIMIT = 10;

}
