/*
 * Holds shared labels and numeric limits for the agent code. The string values are
 * Chinese-language labels. DATA_LIMIT is 20 and KNOWLEDGE_LIMIT is 50, and this class only
 * declares them.
 */
package com.solberix.plugin.conversation.session.agent.constant;

public class AgentConstants {

    public static final String FANRUAN = "示例";

    public static final String FANRUAN_SOFTWARER = "示例软件";

    public static final String COMPANY_ID = "公司ID";

    public static final String COMPANY_NAME = "公司名称";

    public static final String CONTRACT_COMPANY_NAME_TABLE = "合同金额公司名称表";

    public static final String CONTRACT_COMPANY_DATABASE = "合同金额公司名称数据库";

    public static final String ONLINE_QUERY = "联网查询";

    public static final String KNOWLEDGE_BASE = "知识库";

    public static final String DATABASE = "数据库";

    public static final String GENERATE_REPORT = "生成报告";

    public static final String CUSTOMER = "客户";

    public static final int DATA_LIMIT = 20;

    public static final int KNOWLEDGE_LIMIT = 50;
}
