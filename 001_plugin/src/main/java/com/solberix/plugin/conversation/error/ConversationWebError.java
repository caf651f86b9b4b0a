/*
 * Holds the catalogue of error responses that the conversation web layer returns. Each one is a
 * public static final Response, built once by Response.error from a string code and a message.
 * Most messages come from a localization lookup through ProviderFactory.INSTANCE's international
 * provider, keyed by a text key; the rest are fixed Chinese literals. All fields are set when the
 * class is first loaded, in declaration order, so the lookups run at that moment and their text is
 * kept from then on. Codes are strings, grouped by their leading digits or letter, and every code
 * declared here is distinct.
 */
package com.solberix.plugin.conversation.error;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.webservice.Response;

/**
 * Only holds constants: there are no methods, and callers read the fields directly. Every
 * localized initializer calls the provider, so loading this class needs that provider to be ready.
 * If any lookup throws, class initialization fails with ExceptionInInitializerError, and later
 * uses of the class fail with NoClassDefFoundError.
 */
public class ConversationWebError {
    /**
     * Code 0001 opens the 0xxx group, which covers general conversation, AI server, session and
     * preload errors and runs up to 0028 further down.
     */
    public static final Response AI_INTENT_ABSENT_ERROR =
            Response.error("0001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Unknown_Intent"));
    /**
     * Each constant is a single shared Response instance, so every caller that returns
     * SYSTEM_ERROR hands back the very same object rather than a fresh one.
     */
    public static final Response SYSTEM_ERROR =
            Response.error("0002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Backend_Exception"));
    public static final Response AI_HOST_PORT_ABSENT_ERROR =
            Response.error("0003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Host_Port_Missing"));
    public static final Response AI_SERVER_ERROR =
            Response.error("0005", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_AI_Parse_Error"));
    public final static Response AI_SERVER_SESSION_ERROR =
            Response.error("0006", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_AI_Session_Error"));

    public final static Response AI_USER_AUTHORITY_ABSENT_ERROR =
            Response.error("0007", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_User_No_Permission"));
    public final static Response AI_SESSION_NOT_EXIST_ERROR =
            Response.error("0008", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_Not_Exist"));

    /**
     * The key for this entry names a model service exception, which keeps it apart from
     * AI_SERVER_ERROR's parse failure under code 0005.
     */
    public final static Response COPILOT_SERVER_ERROR =

            Response.error("0009", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Model_Service_Exception"));


    public static final Response AI_SERVER_VERSION_ERROR =
            Response.error("0010", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_AI_Version_Mismatch"));
    public static final Response DATA_UNEXPECTED_ERROR =
            Response.error("0011", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Data_Too_Large_Or_Empty"));
    public static final Response TABLE_NOT_FOUND_ERROR =
            Response.error("0012", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Table_Not_Found"));
    public static final Response COLUMN_NOT_FOUND_ERROR =
            Response.error("0013", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Column_Not_Found"));
    public static final Response PRELOAD_SUBJECT_NOT_EXIST_IN_AI_ERROR =
            Response.error("0014", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Subject_Not_In_AI"));
    public static final Response PRELOAD_DC_NOT_EXIST_IN_AI_ERROR =
            Response.error("0015", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DC_Not_In_AI"));
    public static final Response LAST_HISTORY_ROUND_NOT_FOUND_ERROR =
            Response.error("0016", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_History_Round_Not_Found"));

    public static final Response AI_ONLY_SUPPORT_SUPER_ADMIN_ERROR =
            Response.error("0017", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Only_Support_Super_Admin"));
    public static final Response AI_SESSION_NOT_FOCUS_SUBJECT_ERROR =
            Response.error("0018", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_Subject_Missing"));

    public static final Response AI_N_TO_N_ERROR =
            Response.error("0019", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Duplicated_Values_Data_Bloat"));

    public static final Response COPILOT_VERSION_MISMATCH_ERROR =
            Response.error("0020", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Model_Version_Not_Match"));

    /**
     * From this entry to code 0028 the messages are fixed literals rather than keys, so they come
     * back in the same language whatever locale the provider would resolve.
     */
    public static final Response AI_HIGH_LOAD_ERROR =
            Response.error("0021", "服务负载过高，请稍后再试");

    public static final Response FINE_AI_OPS_ADDRESS_ABSENT_ERROR =
            Response.error("0022", "没有检测到FineAI节点，请检查配置");

    public static final Response SYSTEM_MEMORY_NOT_ENOUGH_ERROR =
            Response.error("0023", "问答可用内存不足，请联系管理员");

    public static final Response PRELOAD_FAILED_ERROR =
            Response.error("0024", "预加载失败");

    public static final Response UNABLE_ANALYSE_ERROR =
            Response.error("0025", "存在不可分析的字段");

    public static final Response DC_QUERY_NOT_SUPPORTED_ERROR =
            Response.error("0026", "指标维度问答不支持此问法");

    public static final Response SESSION_REACH_LIMIT_ERROR =
            Response.error("0027", "指标维度问答次数已达上限，请重新开启对话");

    public static final Response FIELD_RELATION_EMPTY_ERROR =
            Response.error("0028", "指标维度可分析范围列表为空，请刷新预加载");

    /**
     * Codes 1001 and 1002 make up the attribution group, kept in their own thousand range away
     * from the 0xxx entries.
     */
    public static final Response AI_ATTRIBUTION_EXPRESSION_NOT_SUPPORT_ERROR =
            Response.error("1001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Attribution_Expression_Not_Supported"));
    public static final Response AI_ATTRIBUTION_NOT_SUPPORT_ERROR =
            Response.error("1002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Attribution_Type_Not_Supported"));


    /**
     * The 2xxx group covers Excel export problems: a header class mismatch, and data overflowing
     * what an export can hold.
     */
    public static final Response EXCEL_HEAD_CLASS_NOT_MATCH_ERROR =
            Response.error("2001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Excel_Header_Mismatch"));
    public static final Response EXCEL_DATA_OVERFLOW_ERROR =
            Response.error("2002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Excel_Data_Overflow"));

    /**
     * The message says only the first 100,000 rows are exported. This constant only carries that
     * text; nothing in this class applies the row count.
     */
    public static final Response MONITOR_EXCEL_DATA_OVERFLOW_ERROR =
            Response.error("2003", "数据量过大，仅导出前10万条数据");

    public static final Response BI_SUBJECT_NOT_AUTHORITY_ERROR =
            Response.error("3001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Subject_No_Authority"));
    public static final Response CREATE_DC_TEMP_SUBJECT_ERROR =
            Response.error("3002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Create_DC_Session_Failed"));

    /**
     * The 4xxx group covers licensing: an expired license, and a function point that is not
     * registered.
     */
    public static final Response LICENSE_EXPIRE_ERROR =
            Response.error("4001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_License_Expired"));
    public static final Response FUNCTION_POINT_NOT_SUPPORTED_ERROR =
            Response.error("4002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Function_Point_Unregistered"));
    public static final Response IMAGE_NOT_FOUND =
            Response.error("5001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Image_Not_Stored"));
    /**
     * Codes 5002 and 5003 concern stored queries. The first says the updating user did not create
     * the query, so its error info cannot be updated; the second says the queryId does not exist.
     */
    public static final Response ERROR_UPDATE_ERROR =
            Response.error("5002", "更新用户非创建该query的用户，更新错误信息失败");
    public static final Response ERROR_QUERY_ID =
            Response.error("5003", "queryId不存在");

    /**
     * The 6xxx group covers model output format and connection failures, split by private or
     * public cloud and by private, public, reasoning or alternative model connection.
     */
    public static final Response COPILOT_UNEXPECTED_JSON_ERROR =
            Response.error("6001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Model_JSON_Format_Error"));
    public static final Response AI_PRIVATE_CLOUD_NOT_CONNECTED_ERROR =
            Response.error("6002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Private_Cloud_Connect_Fail"));
    public static final Response AI_PUBLIC_CLOUD_NOT_CONNECTED_ERROR =
            Response.error("6003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Public_Cloud_Connect_Fail"));
    public static final Response COPILOT_PRIVATE_LLM_NOT_CONNECTED_ERROR =
            Response.error("6004", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Private_LLM_Connect_Fail"));
    public static final Response COPILOT_PUBLIC_LLM_NOT_CONNECTED_ERROR =
            Response.error("6005", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Public_LLM_Connect_Fail"));

    public static final Response COPILOT_REASONING_LLM_NOT_CONNECTED_ERROR =
            Response.error("6007", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Reasoning_LLM_Connect_Fail"));

    public static final Response COPILOT_ALTERNATIVE_LLM_NOT_CONNECTED_ERROR =
            Response.error("6008", "大模型连接失败，请检查连接方式-大模型配置");

    public static final Response COPILOT_LLM_NOT_CONNECTED_ERROR =
            Response.error("6009", "大模型连接失败，请检查大模型配置");
    /**
     * A000 and L000 to L003 use a letter prefix. Because codes are strings they sit alongside the
     * numeric ones, but any code reading codes as integers would fail on these, so they must be
     * treated as text.
     */
    public static final Response FINE_AI_INTERNAL_ERROR =
            Response.error("A000", "AI内部错误，请联系管理员");
    public static final Response FINE_AI_LLM_ERROR =
            Response.error("L000", "大模型相关错误，请联系管理员");
    public static final Response FINE_AI_LLM_CONNECT_ERROR =
            Response.error("L001", "大模型连接错误，请联系管理员");
    public static final Response FINE_AI_FORMAT_ERROR =
            Response.error("L002", "大模型返回不符合格式，请联系管理员");
    public static final Response FINE_AI_LLM_TIMEOUT_ERROR =
            Response.error("L003", "大模型超时，请联系管理员");

    /**
     * The 7xxx group covers knowledge requests, the prechat feature being disabled or returning an
     * invalid response, and voice-to-text failure.
     */
    public static final Response KNOWLEDGE_REQUEST_ERROR =
            Response.error("7001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Knowledge_Request_Error"));
    public static final Response PRECHAT_NOT_ENABLE_ERROR =
            Response.error("7002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Prechat_Not_Enabled"));
    public static final Response PRECHAT_RESPONSE_INVALID_ERROR =
            Response.error("7003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Prechat_Response_Invalid"));

    public static final Response VOICE_TO_TEXT_ERROR =
            Response.error("7004", "语音转文字错误");

    /**
     * The 8xxx group covers preload limits: not enough memory, and an ordinary user trying to
     * change the preload row count.
     */
    public static final Response PRELOAD_MEMORY_NOT_ENOUGH_ERROR =
            Response.error("8001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Memory_Not_Enough"));

    public final static Response PRELOAD_SUBJECT_LIMIT_AUTH_ERROR =
            Response.error("8002", "普通用户没有权限修改预加载条数");

    /**
     * The 9xxx group rejects analysis plans whose trigger or name duplicates an existing one.
     */
    public final static Response ANALYSIS_PLAN_DUPLICATE_TRIGGER =
            Response.error("9001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Analysis_Trigger_Duplicate"));
    public final static Response ANALYSIS_PLAN_DUPLICATE_NAME =
            Response.error("9002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Analysis_Name_Duplicate"));

    /**
     * Codes from here on have five digits. Compared as strings, "10001" sorts before "2001"
     * because '1' precedes '2', so ordering by code text does not follow numeric order.
     */
    public static final Response SUBJECT_ID_AND_QUERY_ABSENT_ERROR =
            Response.error("10001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_SubjectId_And_Query_Missing"));
    public static final Response QUERY_ABSENT_ERROR =
            Response.error("10002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Query_Missing"));
    public static final Response NO_CHART_DATA =
            Response.error("10003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_No_Chart_Data"));
    public static final Response DUPLICATE_FIELD_ALIAS =
            Response.error("11001", "同义词重复：不能为多个字段设置相同同义词");
    /**
     * The message caps sheet names at 31 characters. The next entry's literal writes \\ so that
     * the message text holds a single backslash among the forbidden characters.
     */
    public static final Response EXCEL_SHEET_NAME_TOO_LONG =
            Response.error("11002", "导出失败，表名不能超过 31 个字符，请修改后重试");
    public static final Response EXCEL_SHEET_NAME_CONTAINS_ILLEGAL_CHARACTERS =
            Response.error("11003", "表名中不能含有特殊字符（如 \\ / ? * [ ] _），请修改后重试");
    public static final Response KEYWORD_ILLEGAL_CHARACTER_ERROR =
            Response.error("12001", "关键字非法字符检查：不能包含特殊字符");
    /**
     * The message states a 20-character maximum for keywords, while the previous entry covers
     * keywords containing special characters.
     */
    public static final Response KEYWORD_ILLEGAL_LENGTH_ERROR =
            Response.error("12002", "关键字长度超过限制：最长20个字符");
    /**
     * Codes 13001 and 13002 separate an invalid host from an invalid port, so a caller can report
     * which part of an address failed.
     */
    public static final Response HOST_CHECK_ERROR =
            Response.error("13001", "主机地址错误");
    public static final Response PORT_CHECK_ERROR =
            Response.error("13002", "端口号错误");

    /**
     * The message requires the target page to be greater than 0, so a request for page 0 is
     * exactly the case it describes; the other 14xxx entries cover mismatched item sizes, paging
     * past either end and a bad pageType.
     */
    public static final Response PAGE_NUMBER_ERROR =
            Response.error("14001", "目标页码需要大于 0");

    public static final Response ITEMS_SIZE_ERROR =
            Response.error("14002", "不同字段数据大小不一致");
    public static final Response PAGE_NEXT_ERROR =
            Response.error("14003", "无法向后翻页");
    public static final Response PAGE_PREV_ERROR =
            Response.error("14004", "无法向前翻页");
    public static final Response PAGE_TYPE_ERROR =
            Response.error("14005", "pageType参数错误");
    /**
     * The 15xxx group covers subject permissions: no authority over a subject, and deleting a
     * subject that another user created.
     */
    public static final Response SUBJECT_NO_AUTHORITY_ERROR =
            Response.error("15001", "没有该主题的权限");
    public static final Response SUBJECT_DELETE_ERROR =
            Response.error("15002", "不可删除其他用户创建的主题");

    /**
     * The 16xxx entries use a different localization key prefix from the other keyed messages, so
     * their text comes from another key family.
     */
    public static final Response LLM_CONF_ALREADY_EXIST =
            Response.error("16001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-AIAssistant_Error_Config_Exists"));

    public static final Response UN_RELATED_USER_INPUT =
            Response.error("16002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-AIAssistant_Error_UnrelatedInput"));
    public static final Response TABLE_NOT_SAVE =
            Response.error("16003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-AIAssistant_Error_Table_Not_Save"));

}
