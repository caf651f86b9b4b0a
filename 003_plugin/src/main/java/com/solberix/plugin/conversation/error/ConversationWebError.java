/*
 * Defines a fixed set of error replies for the conversation web layer, each built once by
 * Response.error from a string code and a message. Most messages are looked up by key through the
 * international provider reached via ProviderFactory.INSTANCE, and a few are literal text. Every
 * field is public static final and is created in textual order during class initialization. The
 * provider must therefore be usable before any code first touches this class, and every caller
 * naming a field gets the one Response object that field holds.
 */
package com.solberix.plugin.conversation.error;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.webservice.Response;

/**
 * The class declares no constructor, method or instance state and serves only as a holder for its
 * constants. Referencing any one field runs the initializers of all of them, not just the one
 * named, so the first use pays for every provider lookup below.
 */
public class ConversationWebError {
    /**
     * The message argument is evaluated here, when the class is initialized, not when the error is
     * later returned. The text therefore stays whatever getLocalText gave at that moment for as
     * long as the class is loaded. If this lookup throws, class initialization fails and the class
     * cannot be used afterwards.
     */
    public final static Response AI_INTENT_ABSENT_ERROR = Response.error("81100001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Unknown_Intent"));
    public final static Response SYSTEM_ERROR = Response.error("81200002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Backend_Exception"));
    public final static Response AI_HOST_PORT_ABSENT_ERROR = Response.error("81200003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Host_Port_Missing"));
    /**
     * Codes are passed as strings, not numbers. Each code in this class is distinct, checked
     * across all constants, so a client can tell two errors apart by code alone even where their
     * keys read alike. A new constant should take a code not already used here.
     */
    public final static Response AI_SERVER_ERROR = Response.error("81300005", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_AI_Parse_Error"));
    public final static Response AI_SERVER_SESSION_ERROR = Response.error("81300006", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_AI_Session_Error"));
    public final static Response AI_SESSION_NOT_EXIST_ERROR = Response.error("81300008", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_Not_Exist"));
    public final static Response COPILOT_SERVER_ERROR = Response.error("81300009", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Model_Service_Exception"));
    /**
     * AI_SERVER_VERSION_ERROR and COPILOT_VERSION_MISMATCH_ERROR (81300020, further down) carry
     * different codes and different keys. A client that matches on code sees them as two separate
     * errors even though both name a version mismatch.
     */
    public final static Response AI_SERVER_VERSION_ERROR = Response.error("81200010", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_AI_Version_Mismatch"));
    public final static Response TABLE_NOT_FOUND_ERROR = Response.error("81200012", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Table_Not_Found"));
    public final static Response COLUMN_NOT_FOUND_ERROR = Response.error("81200013", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Column_Not_Found"));
    public final static Response PRELOAD_SUBJECT_NOT_EXIST_IN_AI_ERROR = Response.error("81300014", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Subject_Not_In_AI"));
    public final static Response PRELOAD_DC_NOT_EXIST_IN_AI_ERROR = Response.error("81300015", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DC_Not_In_AI"));
    /**
     * Response.error receives only a code and a text, so this constant carries no check of its
     * own. Editing the key or the code here changes what the client is told, not when this error
     * is raised.
     */
    public final static Response AI_ONLY_SUPPORT_SUPER_ADMIN_ERROR = Response.error("81300017", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Only_Support_Super_Admin"));
    public final static Response AI_SESSION_NOT_FOCUS_SUBJECT_ERROR = Response.error("81300018", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_Subject_Missing"));
    public final static Response AI_N_TO_N_ERROR = Response.error("81300019", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Duplicated_Values_Data_Bloat"));
    public final static Response COPILOT_VERSION_MISMATCH_ERROR = Response.error("81300020", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Model_Version_Not_Match"));
    public final static Response AI_HIGH_LOAD_ERROR = Response.error("81300021", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_AI_High_Load_Error"));
    /**
     * SYSTEM_MEMORY_NOT_ENOUGH_ERROR and PRELOAD_MEMORY_NOT_ENOUGH_ERROR (81208001) both report
     * low memory but use different codes and keys. A client matching on code must handle each one
     * on its own.
     */
    public final static Response SYSTEM_MEMORY_NOT_ENOUGH_ERROR = Response.error("81300023", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_System_Memory_Not_Enough_Error"));
    public final static Response PRELOAD_FAILED_ERROR = Response.error("81200024", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Preload_Failed"));
    public final static Response UNABLE_ANALYSE_ERROR = Response.error("81200025", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Unable_Analyze_Field"));
    public final static Response DC_QUERY_NOT_SUPPORTED_ERROR = Response.error("81200026", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DC_Query_Not_Supported"));
    /**
     * SESSION_REACH_LIMIT_ERROR reports a limit, but the limit value itself appears nowhere in
     * this class. Only the message key describes it, so any number shown to the user comes from
     * the provider's text.
     */
    public final static Response SESSION_REACH_LIMIT_ERROR = Response.error("81200027", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DC_Session_Reached_Limit"));
    public final static Response FIELD_RELATION_EMPTY_ERROR = Response.error("81200028", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DC_Field_Relation_Empty"));
    /**
     * The message is literal text, not a provider key, so it is the same whatever language the
     * provider would serve. It names png, jpg and jpeg as the accepted image formats, so if that
     * set changes, this text has to be edited here to match.
     */
    public final static Response NO_SUPPORT_ICON_ERROR = Response.error("81200029", "不支持该图标类型，请用png、jpg、jpeg格式的图片替换");
    /**
     * This constant and the next also pass fixed strings instead of keys. They skip getLocalText
     * entirely and do not vary with its result.
     */
    public final static Response AI_SESSION_OPEN_FAILED_ERROR = Response.error("81200030", "会话打开失败");
    public final static Response AI_NO_AVAILABLE_ADDRESS_ERROR = Response.error("81200031", "没有可用的语义解析模型节点，请检查节点状态");
    /**
     * PREDICT_FAIL (81200032) and FINE_AI_PREDICT_ERROR (81320007) both concern prediction but
     * differ in code and key. Returning one where the other is expected changes what a
     * code-matching client does.
     */
    public final static Response PREDICT_FAIL = Response.error("81200032", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Predict_Fail"));
    public final static Response PREDICT_UN_SUPPORT_MULTI_METRIC_ERROR = Response.error("81200033", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Predict_Not_Support_Multi_Metric"));
    public final static Response DETAIL_TABLE_NO_COMMON_TABLE_ERROR = Response.error("81200034", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Detail_Table_No_Common_Table_Error"));
    public final static Response DC_CONFIG_NO_AUTHORITY_ERROR = Response.error("81200035", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DC_Preload_Config_No_Authority_Error"));
    /**
     * The four attribution constants take consecutive codes 81201001 to 81201004. The first two
     * use provider keys, while 81201003 and 81201004 use literal text, so only half of this group
     * changes with the provider's wording.
     */
    public final static Response AI_ATTRIBUTION_EXPRESSION_NOT_SUPPORT_ERROR = Response.error("81201001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Attribution_Expression_Not_Supported"));
    public final static Response AI_ATTRIBUTION_NOT_SUPPORT_ERROR = Response.error("81201002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Attribution_Type_Not_Supported"));
    public final static Response AI_ATTRIBUTION_EMPTY_DATA_ERROR = Response.error("81201003", "该原始问题返回的结果集为空，生成归因分析数据失败");
    public final static Response AI_ATTRIBUTION_MULTI_METRIC_NOT_SUPPORT_ERROR = Response.error("81201004", "归因分析不支持多个指标的计算");
    /**
     * The three Excel constants are not declared in code order: 81202003 sits between 81202001 and
     * 81202002. Declaration order only decides the order of creation during class initialization.
     * It has no effect on the code each constant carries.
     */
    public final static Response EXCEL_HEAD_CLASS_NOT_MATCH_ERROR = Response.error("81202001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Excel_Header_Mismatch"));
    public final static Response MONITOR_EXCEL_DATA_OVERFLOW_ERROR = Response.error("81202003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Monitor_Excel_Data_Overflow"));
    public final static Response EXCEL_DATA_OVERFLOW_ERROR = Response.error("81202002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Excel_Data_Overflow"));
    public final static Response CREATE_DC_TEMP_SUBJECT_ERROR = Response.error("81203002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Create_DC_Session_Failed"));
    /**
     * LICENSE_EXPIRE_ERROR and FUNCTION_POINT_NOT_SUPPORTED_ERROR share the 81204 prefix, with the
     * last three digits telling them apart (001 and 002).
     */
    public final static Response LICENSE_EXPIRE_ERROR = Response.error("81204001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_License_Expired"));
    public final static Response FUNCTION_POINT_NOT_SUPPORTED_ERROR = Response.error("81204002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Function_Point_Unregistered"));
    /**
     * The image, update and query-id constants run 81205001 to 81205004. The key for
     * ERROR_UPDATE_ERROR, not its field name, states the case it reports: an update by a user who
     * is not the query's creator.
     */
    public final static Response IMAGE_NOT_FOUND = Response.error("81205001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Image_Not_Stored"));
    public final static Response ERROR_UPDATE_ERROR = Response.error("81205002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Update_Query_User_Not_Creator"));
    public final static Response ERROR_QUERY_ID = Response.error("81205003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Query_ID_Not_Exist"));
    public final static Response USER_PREFERENCE_NO_AUTHORITY_ERROR = Response.error("81205004", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_User_Preference_No_Authority_Error"));
    /**
     * The cloud and model connection constants use the 81306 prefix with gaps (002, 003, 005, 007,
     * 009, 010). The private counterpart is declared last under code 6004, so the prefix alone
     * does not collect every connection error in this class.
     */
    public final static Response AI_PRIVATE_CLOUD_NOT_CONNECTED_ERROR = Response.error("81306002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Private_Cloud_Connect_Fail"));
    public final static Response AI_PUBLIC_CLOUD_NOT_CONNECTED_ERROR = Response.error("81306003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Public_Cloud_Connect_Fail"));
    public final static Response COPILOT_PUBLIC_LLM_NOT_CONNECTED_ERROR = Response.error("81306005", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Public_LLM_Connect_Fail"));
    public final static Response COPILOT_REASONING_LLM_NOT_CONNECTED_ERROR = Response.error("81306007", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Reasoning_LLM_Connect_Fail"));
    public final static Response COPILOT_LLM_NOT_CONNECTED_ERROR = Response.error("81306009", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_LLM_Not_Connected_Error"));
    public final static Response SLM_NOT_CONNECTED_ERROR = Response.error("81306010", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_SLM_Connect_Fail"));
    //fineAI异常
    public final static Response FINE_AI_INTERNAL_ERROR = Response.error("81320001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Fine_AI_Internal_Error"));
    //大模型异常
    public final static Response FINE_AI_LLM_ERROR = Response.error("81320002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Fine_AI_LLM_Error"));
    /**
     * This constant uses 81220003 while the FINE_AI_ constants around it use 8132000x. Its message
     * is also a literal, not a key. Both follow only from the two arguments on this line, and
     * nothing else in this class reads them.
     */
    public final static Response FINE_AI_LLM_CONNECT_ERROR = Response.error("81220003", "大模型连接错误，请联系管理员");
    //大模型返回结果异常
    public final static Response FINE_AI_FORMAT_ERROR = Response.error("81320004", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Fine_AI_Format_Error"));
    //大模型返回超时
    public final static Response FINE_AI_LLM_TIMEOUT_ERROR = Response.error("81320005", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Fine_AI_LLM_Timeout_Error"));
    //异常检测错误
    public final static Response FINE_AI_OUTLIER_CHECK_ERROR = Response.error("81320006", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Fine_AI_Outlier_Check_Error"));
    //发生预测错误
    public final static Response FINE_AI_PREDICT_ERROR = Response.error("81320007", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Fine_AI_Predict_Error"));
    //FineAI服务连接失败
    public final static Response FINE_AI_SERVICE_CONNECT_ERROR = Response.error("81320008", "FineAI服务连接失败，请联系管理员");

    /**
     * From 81207001 to the end of the class, every message is a provider key except the two
     * literals at NO_RESOURCE_PERMISSION_FOUND and NOT_NEED_CHAT_SUFFER_EXCEPTION.
     */
    public final static Response KNOWLEDGE_REQUEST_ERROR = Response.error("81207001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Knowledge_Request_Error"));
    public final static Response PRECHAT_NOT_ENABLE_ERROR = Response.error("81207002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Prechat_Not_Enabled"));
    public final static Response PRECHAT_RESPONSE_INVALID_ERROR = Response.error("81207003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Prechat_Response_Invalid"));
    public final static Response VOICE_TO_TEXT_ERROR = Response.error("81207004", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Voice_To_Text_Error"));
    public final static Response PRELOAD_MEMORY_NOT_ENOUGH_ERROR = Response.error("81208001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Memory_Not_Enough"));
    public final static Response PRELOAD_SUBJECT_LIMIT_AUTH_ERROR =  Response.error("81208002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Preload_Subject_Limit_Auth_Error"));
    public final static Response DATA_CENTER_DASHBOARD_ERROR =  Response.error("81208003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Data_Center_Dashboard_Error"));
    /**
     * Duplicate trigger and duplicate name get separate codes, 81209001 and 81209002. A caller
     * that checks both conditions can report which one failed through the code it returns.
     */
    public final static Response ANALYSIS_PLAN_DUPLICATE_TRIGGER = Response.error("81209001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Analysis_Trigger_Duplicate"));
    public final static Response ANALYSIS_PLAN_DUPLICATE_NAME = Response.error("81209002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Analysis_Name_Duplicate"));
    /**
     * 81210001 names both the subject id and the query as missing, while 81210002 names only the
     * query. A client receiving 81210002 can tell that case apart from one where both values are
     * absent.
     */
    public final static Response SUBJECT_ID_AND_QUERY_ABSENT_ERROR = Response.error("81210001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_SubjectId_And_Query_Missing"));
    public final static Response QUERY_ABSENT_ERROR = Response.error("81210002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Query_Missing"));
    public final static Response NO_CHART_DATA = Response.error("81210003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_No_Chart_Data"));
    public final static Response ENTRY_NAME_ABSENT_ERROR = Response.error("81210004", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Entry_Name_Absent"));
    public final static Response TABLE_FIELD_NOT_IN_SCHEMA_ERROR =  Response.error("81210005", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Table_Field_Not_In_Schema"));
    public final static Response DUPLICATE_FIELD_ALIAS = Response.error("81211001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Duplicate_Field_Alias"));
    /**
     * The two sheet-name constants split one validation into length (81211002) and illegal
     * characters (81211003). Neither constant holds the limit or the character set, so those
     * appear only in the provider's message text.
     */
    public final static Response EXCEL_SHEET_NAME_TOO_LONG = Response.error("81211002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Excel_Sheet_Name_Too_Long"));
    public final static Response EXCEL_SHEET_NAME_CONTAINS_ILLEGAL_CHARACTERS = Response.error("81211003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Excel_Sheet_Name_Contains_Illegal_Characters"));
    public final static Response FORCE_BUSINESS_RULE_OVER_LIMIT = Response.error("81211004", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Force_Business_Rule_Over_Limit"));
    /**
     * KEYWORD_ILLEGAL_CHARACTER_ERROR and KEYWORD_ILLEGAL_LENGTH_ERROR follow the same split as
     * the sheet-name pair, under their own 81212 prefix.
     */
    public final static Response KEYWORD_ILLEGAL_CHARACTER_ERROR = Response.error("81212001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Keyword_Illegal_Character_Error"));
    public final static Response KEYWORD_ILLEGAL_LENGTH_ERROR = Response.error("81212002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Keyword_Illegal_Length_Error"));
    /**
     * HOST_CHECK_ERROR and PORT_CHECK_ERROR report host and port separately (81213001, 81213002).
     * AI_HOST_PORT_ABSENT_ERROR (81200003) is a third, distinct code, so a client must treat it as
     * its own case.
     */
    public final static Response HOST_CHECK_ERROR = Response.error("81213001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Host_Check_Error"));
    public final static Response PORT_CHECK_ERROR = Response.error("81213002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Port_Check_Error"));
    /**
     * The subject authority group runs 81214001 to 81214004. It covers no authority, delete
     * failure, no edit authority and a missing permission resource, each under its own code.
     */
    public final static Response SUBJECT_NO_AUTHORITY_ERROR = Response.error("81214001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Subject_No_Authority_Error"));
    public final static Response SUBJECT_DELETE_ERROR = Response.error("81214002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Subject_Delete_Error"));
    public final static Response SUBJECT_NO_EDIT_AUTHORITY_ERROR = Response.error("81214003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Subject_No_Edit_Authority_Error"));
    /**
     * The message is fixed English text, unlike its keyed neighbours in the 81214 group. Users see
     * it in English whatever getLocalText would have returned for them.
     */
    public final static Response NO_RESOURCE_PERMISSION_FOUND = Response.error("81214004", "no resource in permission found");
    /**
     * The paging constants take consecutive codes 81215001 to 81215005. Page number, item size,
     * next, previous and type each get a code, so a paging failure can be reported by its exact
     * cause.
     */
    public final static Response PAGE_NUMBER_ERROR = Response.error("81215001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Page_Number_Error"));
    public final static Response ITEMS_SIZE_ERROR = Response.error("81215002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Items_Size_Error"));
    public final static Response PAGE_NEXT_ERROR = Response.error("81215003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Page_Next_Error"));
    public final static Response PAGE_PREV_ERROR = Response.error("81215004", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Page_Prev_Error"));
    public final static Response PAGE_TYPE_ERROR = Response.error("81215005", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Page_Type_Error"));
    public final static Response LLM_CONF_ALREADY_EXIST = Response.error("81216001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_LLM_Conf_Already_Exist"));
    public final static Response UN_RELATED_USER_INPUT = Response.error("81216002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Un_Related_User_Input"));
    public final static Response TABLE_NOT_SAVE = Response.error("81216003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Table_Not_Save"));
    /**
     * This message is a literal that quotes the '/chat/completions' suffix word for word. If the
     * path that triggers this error changes, this quoted text must be changed here as well, since
     * no key or provider lookup supplies it.
     */
    public final static Response NOT_NEED_CHAT_SUFFER_EXCEPTION = Response.error("81216004", "不需要'/chat/completions'后缀");
    /**
     * AGENT_ARTIFACT_NOT_FOUND closes the 81216 group at 005, and the knowledge file constants
     * start a new 81218 prefix. No code in this class uses the 81217 prefix.
     */
    public final static Response AGENT_ARTIFACT_NOT_FOUND = Response.error("81216005", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Dora_Artifact_Not_Found"));
    public final static Response KNOWLEDGE_FILE_PARSE_FAILED = Response.error("81218001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Dora_Knowledge_File_Parse_Error"));
    public final static Response KNOWLEDGE_TOKEN_LIMIT_EXCEEDED = Response.error("81218002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Dora_Knowledge_Token_Limit_Error"));
    /**
     * The session history group takes eight consecutive codes, 81219001 to 81219008, all with
     * keys. Update, delete, two count limits, resume, subject switch, no available subject and
     * item not found each map to a single code.
     */
    public final static Response SESSION_HISTORY_ITEM_UPDATE_ERROR = Response.error("81219001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_History_Item_Update_Error"));
    public final static Response SESSION_HISTORY_ITEM_DELETE_ERROR = Response.error("81219002", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_History_Item_Delete_Error"));
    public final static Response SESSION_HISTORY_ITEM_COUNT_EXCEEDED_ERROR = Response.error("81219003", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_History_Item_Count_Exceeded_Error"));
    public final static Response SESSION_HISTORY_ROUND_COUNT_EXCEEDED_ERROR = Response.error("81219004", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_History_Round_Count_Exceeded_Error"));
    public final static Response SESSION_HISTORY_RESUME_FAILED_ERROR = Response.error("81219005", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_History_Resume_Failed_Error"));
    public final static Response SESSION_HISTORY_SUBJECT_SWITCH_FAILED_ERROR = Response.error("81219006", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_History_Subject_Switch_Failed_Error"));
    public final static Response SESSION_RESUME_NO_AVAILABLE_SUBJECT_ERROR = Response.error("81219007", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_Resume_No_Available_Subject_Error"));
    public final static Response SESSION_HISTORY_ITEM_NOT_FOUND_ERROR = Response.error("81219008", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_History_Item_Not_Found_Error"));
    /**
     * The short codes keep their leading zeros only because they are strings. As Java int
     * literals, 0007 would be read as octal 7 and 0016 as octal 14, not 16.
     */
    public final static Response AI_USER_AUTHORITY_ABSENT_ERROR = Response.error("0007", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_User_No_Permission"));
    public final static Response LAST_HISTORY_ROUND_NOT_FOUND_ERROR = Response.error("0016", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_History_Round_Not_Found"));
    /**
     * "6001" and "6004" are four characters long, while most codes here are eight. Any client that
     * parses codes by fixed length or by prefix would handle these two, and the two above,
     * differently from the rest.
     */
    public final static Response COPILOT_UNEXPECTED_JSON_ERROR = Response.error("6001", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Model_JSON_Format_Error"));
    /**
     * This is the last static field initializer to run, so it is created after every other
     * constant. If any earlier provider lookup throws during initialization, this field is never
     * assigned.
     */
    public final static Response COPILOT_PRIVATE_LLM_NOT_CONNECTED_ERROR = Response.error("6004", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Private_LLM_Connect_Fail"));
}
