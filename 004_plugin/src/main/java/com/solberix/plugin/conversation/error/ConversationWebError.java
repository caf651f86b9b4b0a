/*
 * Shared catalog of error responses for the conversation web endpoints. Each constant is one
 * Response, built once when the class is first loaded from a code string and a Chinese user-facing
 * message, so a handler can return the constant as is. Constants that share a leading digit cover
 * related areas: the low four-digit codes cover general AI, session and permission failures, then
 * 1xxx attribution analysis, 2xxx Excel import, 3xxx subject access, 4xxx registration, 5xxx
 * images, 6xxx model and cloud connections, 7xxx knowledge and preprocessing, 8xxx preload memory
 * and 9xxx analysis plans.
 */
package com.solberix.plugin.conversation.error;

import com.fr.decision.webservice.Response;

public class ConversationWebError {
    public static final Response AI_INTENT_ABSENT_ERROR = Response.error("0001", "无法识别的意图");

    /**
     * Generic fallback for unexpected server-side failures, and its message tells the user to
     * contact an administrator.
     */
    public static final Response SYSTEM_ERROR = Response.error("0002", "后台异常，请联系管理员");

    public static final Response AI_HOST_PORT_ABSENT_ERROR = Response.error("0003", "服务器ip或端口未配置");

    public static final Response AI_SERVER_ERROR = Response.error("0005", "ai解析报错");

    public static final Response AI_SERVER_SESSION_ERROR = Response.error("0006", "ai会话错误");
    public static final Response AI_USER_AUTHORITY_ABSENT_ERROR = Response.error("0007", "用户没有权限");
    public static final Response AI_SESSION_NOT_EXIST_ERROR = Response.error("0008", "找不到会话或会话已关闭");
    public static final Response COPILOT_SERVER_ERROR = Response.error("0009", "大模型服务异常");
    public static final Response AI_SERVER_VERSION_ERROR = Response.error("0010", "ai版本不匹配");
    /**
     * One code covers two cases, no rows matching the filters and a result that is too large, so
     * the code alone does not tell them apart.
     */
    public static final Response DATA_UNEXPECTED_ERROR = Response.error("0011", "未能匹配到满足过滤条件的数据或数据量过大");
    public static final Response TABLE_NOT_FOUND_ERROR = Response.error("0012", "未找到表或没有权限");
    public static final Response COLUMN_NOT_FOUND_ERROR = Response.error("0013", "未找到字段或没有权限");
    public static final Response PRELOAD_SUBJECT_NOT_EXIST_IN_AI_ERROR = Response.error("0014", "AI中找不到预加载主题，请刷新预加载配置");
    public static final Response PRELOAD_DC_NOT_EXIST_IN_AI_ERROR = Response.error("0015", "AI中找不到预加载的指标维度，请刷新预加载配置");
    public static final Response LAST_HISTORY_ROUND_NOT_FOUND_ERROR = Response.error("0016", "未找到上一轮历史回答");
    public static final Response AI_ONLY_SUPPORT_SUPER_ADMIN_ERROR = Response.error("0016", "该权限只支持超级管理员");
    public static final Response AI_ATTRIBUTION_EXPRESSION_NOT_SUPPORT_ERROR = Response.error("1001", "归因分析暂不支持带算式的指标字段");
    public static final Response AI_ATTRIBUTION_NOT_SUPPORT_ERROR = Response.error("1002", "归因分析暂不支持该类型计算");
    public static final Response EXCEL_HEAD_CLASS_NOT_MATCH_ERROR = Response.error("2001", "excel列与模板不匹配");
    public static final Response EXCEL_DATA_OVERFLOW_ERROR = Response.error("2002", "excel数据量超出上限");
    public static final Response BI_SUBJECT_NOT_AUTHORITY_ERROR = Response.error("3001", "主题无权限");

    public static final Response CREATE_DC_TEMP_SUBJECT_ERROR = Response.error("3002", "数据中心会话打开失败");

    public static final Response LICENSE_EXPIRE_ERROR = Response.error("4001", "注册已过期");
    public static final Response FUNCTION_POINT_NOT_SUPPORTED_ERROR = Response.error("4002", "功能点未注册");

    /**
     * Returned when a requested image was never stored or has already been cleaned up.
     */
    public static final Response IMAGE_NOT_FOUND = Response.error("5001", "图片未存储或已清理");
    public static final Response COPILOT_UNEXPECTED_JSON_ERROR = Response.error("6001", "大模型服务格式返回异常");
    public static final Response AI_PRIVATE_CLOUD_NOT_CONNECTED_ERROR = Response.error("6002", "私有云连接失败，请检查私有云配置或当前网络环境");
    public static final Response AI_PUBLIC_CLOUD_NOT_CONNECTED_ERROR = Response.error("6003", "公有云连接失败，请检查当前网络环境");
    /**
     * The private and public model connection errors carry the same message and differ only in
     * code, 6004 versus 6005, so only the code shows which configuration failed.
     */
    public static final Response COPILOT_PRIVATE_LLM_NOT_CONNECTED_ERROR = Response.error("6004", "大模型连接失败，请检查大模型配置");
    public static final Response COPILOT_PUBLIC_LLM_NOT_CONNECTED_ERROR = Response.error("6005", "大模型连接失败，请检查大模型配置");
    public static final Response COPILOT_REASONING_LLM_NOT_CONNECTED_ERROR = Response.error("6007", "数据解读大模型连接失败，请检查大模型配置");
    public static final Response KNOWLEDGE_REQUEST_ERROR = Response.error("7001", "知识库问答请求错误");
    public static final Response PRECHAT_NOT_ENABLE_ERROR = Response.error("7002", "预处理配置未开启");
    public static final Response PRECHAT_RESPONSE_INVALID_ERROR = Response.error("7003", "预处理结果异常");

    public static final Response PRELOAD_MEMORY_NOT_ENOUGH_ERROR = Response.error("8001", "加载失败，系统内存不足");

    public static final Response ANALYSIS_PLAN_DUPLICATE_TRIGGER = Response.error("9001", "分析思路保存失败，触发方式语句重复");
    public static final Response ANALYSIS_PLAN_DUPLICATE_NAME = Response.error("9002", "分析思路保存失败，分析思路配置名重复");

    /**
     * The five-digit codes check request input: subjectId and query may not both be empty, and
     * query alone may not be empty.
     */
    public static final Response SUBJECT_ID_AND_QUERY_ABSENT_ERROR = Response.error("10001", "subjectId和query不能同时为空");
    public static final Response QUERY_ABSENT_ERROR = Response.error("10002", "query不能为空");
    public static final Response NO_CHART_DATA = Response.error("10003", "请求的数据无法生成图表");
}
