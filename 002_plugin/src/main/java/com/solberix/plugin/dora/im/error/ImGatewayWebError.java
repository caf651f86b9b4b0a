/*
 * Holds the fixed error code strings and their matching key strings for the IM gateway as public
 * static final constants, one CODE and KEY pair for each kind of failure. Exception classes such
 * as ImChannelDeliveryFailedException pass a pair straight to the ImBusinessException constructor,
 * so code that throws them never names the values directly. The codes are eight-digit strings that
 * rise by one in declaration order, from 81217001 to 81217032. Every key begins with
 * Fine-Plugin-ChatBI_Dora_IM_.
 */
package com.solberix.plugin.dora.im.error;

public final class ImGatewayWebError {
    /**
     * A code and its key belong together: exceptions pass them side by side, so changing one
     * without the other splits them apart. No code here repeats, and a new pair keeps that only if
     * it takes an unused value, such as the one after 81217032.
     */
    public static final String INVALID_PARAM_CODE = "81217001";
    public static final String INVALID_PARAM_KEY = "Fine-Plugin-ChatBI_Dora_IM_Invalid_Param";

    public static final String BOT_NOT_BOUND_CODE = "81217002";
    public static final String BOT_NOT_BOUND_KEY = "Fine-Plugin-ChatBI_Dora_IM_Bot_Not_Bound";

    public static final String USER_NOT_MATCHED_CODE = "81217003";
    public static final String USER_NOT_MATCHED_KEY = "Fine-Plugin-ChatBI_Dora_IM_User_Not_Matched";

    public static final String USER_MAPPING_NOT_FOUND_CODE = "81217004";
    public static final String USER_MAPPING_NOT_FOUND_KEY = "Fine-Plugin-ChatBI_Dora_IM_User_Mapping_Not_Found";

    public static final String AGENT_UNAVAILABLE_CODE = "81217005";
    public static final String AGENT_UNAVAILABLE_KEY = "Fine-Plugin-ChatBI_Dora_IM_Agent_Unavailable";

    public static final String BOT_BINDING_NOT_FOUND_CODE = "81217006";
    public static final String BOT_BINDING_NOT_FOUND_KEY = "Fine-Plugin-ChatBI_Dora_IM_Bot_Binding_Not_Found";

    public static final String NO_PERMISSION_CODE = "81217007";
    public static final String NO_PERMISSION_KEY = "Fine-Plugin-ChatBI_Dora_IM_No_Permission";

    public static final String CREDENTIAL_INVALID_CODE = "81217008";
    public static final String CREDENTIAL_INVALID_KEY = "Fine-Plugin-ChatBI_Dora_IM_Credential_Invalid";

    public static final String BOT_ALREADY_BOUND_CODE = "81217009";
    public static final String BOT_ALREADY_BOUND_KEY = "Fine-Plugin-ChatBI_Dora_IM_Bot_Already_Bound";

    public static final String CHANNEL_CONNECT_FAILED_CODE = "81217010";
    public static final String CHANNEL_CONNECT_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Channel_Connect_Failed";

    /**
     * Feishu and DingTalk entries are not kept in one block. Their app and credential pairs sit
     * here, but their connection failure pairs come last at 81217031 and 81217032, so one
     * channel's codes do not form a single contiguous range.
     */
    public static final String FEISHU_APP_UNAVAILABLE_CODE = "81217011";
    public static final String FEISHU_APP_UNAVAILABLE_KEY = "Fine-Plugin-ChatBI_Dora_IM_Feishu_App_Unavailable";

    public static final String FEISHU_CREDENTIAL_INVALID_CODE = "81217012";
    public static final String FEISHU_CREDENTIAL_INVALID_KEY = "Fine-Plugin-ChatBI_Dora_IM_Feishu_Credential_Invalid";

    public static final String DINGTALK_APP_UNAVAILABLE_CODE = "81217013";
    public static final String DINGTALK_APP_UNAVAILABLE_KEY = "Fine-Plugin-ChatBI_Dora_IM_Dingtalk_App_Unavailable";

    public static final String DINGTALK_CREDENTIAL_INVALID_CODE = "81217014";
    public static final String DINGTALK_CREDENTIAL_INVALID_KEY = "Fine-Plugin-ChatBI_Dora_IM_Dingtalk_Credential_Invalid";

    /**
     * ImChannelDeliveryFailedException uses this pair, and it is the one exception shown that also
     * carries a detail message from the caller.
     */
    public static final String CHANNEL_DELIVERY_FAILED_CODE = "81217015";
    public static final String CHANNEL_DELIVERY_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Channel_Delivery_Failed";

    public static final String CONNECTION_NOT_FOUND_CODE = "81217016";
    public static final String CONNECTION_NOT_FOUND_KEY = "Fine-Plugin-ChatBI_Dora_IM_Connection_Not_Found";

    public static final String CHANNEL_HEALTH_CHECK_FAILED_CODE = "81217017";
    public static final String CHANNEL_HEALTH_CHECK_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Channel_Health_Check_Failed";

    public static final String CHANNEL_DISCONNECT_FAILED_CODE = "81217018";
    public static final String CHANNEL_DISCONNECT_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Channel_Disconnect_Failed";

    public static final String SYSTEM_HEALTH_CHECK_FAILED_CODE = "81217019";
    public static final String SYSTEM_HEALTH_CHECK_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_System_Health_Check_Failed";

    public static final String CHAT_CONTEXT_FAILED_CODE = "81217020";
    public static final String CHAT_CONTEXT_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Chat_Context_Failed";

    public static final String JAVA_GATEWAY_ENDPOINT_INVALID_CODE = "81217021";
    public static final String JAVA_GATEWAY_ENDPOINT_INVALID_KEY = "Fine-Plugin-ChatBI_Dora_IM_Java_Gateway_Endpoint_Invalid";

    public static final String JAVA_GATEWAY_CONFIG_UPDATE_FAILED_CODE = "81217022";
    public static final String JAVA_GATEWAY_CONFIG_UPDATE_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Java_Gateway_Config_Update_Failed";

    public static final String JAVA_GATEWAY_CONFIG_READ_FAILED_CODE = "81217023";
    public static final String JAVA_GATEWAY_CONFIG_READ_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Java_Gateway_Config_Read_Failed";

    public static final String USER_INFO_FETCH_FAILED_CODE = "81217024";
    public static final String USER_INFO_FETCH_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_User_Info_Fetch_Failed";

    /**
     * The Wecom pairs run as one block of four consecutive codes, 81217025 to 81217028, unlike the
     * split Feishu and DingTalk entries.
     */
    public static final String WECOM_CONFIG_INVALID_CODE = "81217025";
    public static final String WECOM_CONFIG_INVALID_KEY = "Fine-Plugin-ChatBI_Dora_IM_Wecom_Config_Invalid";

    public static final String WECOM_CREDENTIAL_INVALID_CODE = "81217026";
    public static final String WECOM_CREDENTIAL_INVALID_KEY = "Fine-Plugin-ChatBI_Dora_IM_Wecom_Credential_Invalid";

    public static final String WECOM_CONFIG_UPDATE_FAILED_CODE = "81217027";
    public static final String WECOM_CONFIG_UPDATE_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Wecom_Config_Update_Failed";

    public static final String WECOM_CONNECTION_FAILED_CODE = "81217028";
    public static final String WECOM_CONNECTION_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Wecom_Connection_Failed";

    /**
     * The constant name starts with FINE_IM, but the key text reads Dora_IM_Request_Failed with no
     * Fine_IM segment, so a search for the key by the constant's wording will not find it.
     */
    public static final String FINE_IM_REQUEST_FAILED_CODE = "81217029";
    public static final String FINE_IM_REQUEST_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Request_Failed";

    public static final String UNSUPPORTED_CHANNEL_TYPE_CODE = "81217030";
    public static final String UNSUPPORTED_CHANNEL_TYPE_KEY = "Fine-Plugin-ChatBI_Dora_IM_Unsupported_Channel_Type";

    /**
     * ImFeishuConnectionFailedException uses this pair and ImDingtalkConnectionFailedException
     * uses the next one; both throw without a detail message.
     */
    public static final String FEISHU_CONNECTION_FAILED_CODE = "81217031";
    public static final String FEISHU_CONNECTION_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Feishu_Connection_Failed";

    public static final String DINGTALK_CONNECTION_FAILED_CODE = "81217032";
    public static final String DINGTALK_CONNECTION_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Dingtalk_Connection_Failed";

    /**
     * The private empty constructor stops the class from being instantiated, and the final
     * modifier stops it from being subclassed, so it serves only as a namespace for the constants.
     */
    private ImGatewayWebError() {
    }
}
