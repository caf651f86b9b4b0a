/*
 * Holds paired constants for IM gateway web errors. Each eight-digit code string goes with an i18n
 * message key. Each exception class in the exception package passes one pair to
 * ImBusinessException. The codes run in sequence from 81217001 to 81217014, giving fourteen pairs
 * with one code per case, and every key shares the Fine-Plugin-ChatBI_Dora_IM_ prefix.
 */
package com.solberix.plugin.dora.im.error;

/**
 * IM Gateway Web 接口错误码常量清单
 *
 * <h3>命名约定</h3>
 * <ul>
 *   <li>{@code XXX_CODE}: 字符串形式的错误码（8 位数字）。</li>
 *   <li>{@code XXX_KEY}: 对应的 i18n 消息 key。</li>
 * </ul>
 *
 * @see com.solberix.plugin.dora.im.exception.ImBusinessException
 */
public final class ImGatewayWebError {

    /**
     * Private and empty, so other classes cannot create instances and the class only serves its
     * constants.
     */
    private ImGatewayWebError() {
    }

    /**
     * 参数校验失败
     */
    public static final String INVALID_PARAM_CODE = "81217001";
    /**
     * Used by both ImValidationException constructors; with the detail form the exception message
     * becomes the detail text instead of this key.
     */
    public static final String INVALID_PARAM_KEY = "Fine-Plugin-ChatBI_Dora_IM_Invalid_Param";

    /**
     * 机器人未绑定
     */
    public static final String BOT_NOT_BOUND_CODE = "81217002";
    /**
     * Raised through ImBotNotBoundException; it is separate from the binding-not-found case below,
     * which has its own code 81217006.
     */
    public static final String BOT_NOT_BOUND_KEY = "Fine-Plugin-ChatBI_Dora_IM_Bot_Not_Bound";

    /**
     * IM 用户未匹配
     */
    public static final String USER_NOT_MATCHED_CODE = "81217003";
    public static final String USER_NOT_MATCHED_KEY = "Fine-Plugin-ChatBI_Dora_IM_User_Not_Matched";

    /**
     * IM 用户映射未找到
     */
    public static final String USER_MAPPING_NOT_FOUND_CODE = "81217004";
    public static final String USER_MAPPING_NOT_FOUND_KEY = "Fine-Plugin-ChatBI_Dora_IM_User_Mapping_Not_Found";

    /**
     * 无可用 Agent
     */
    public static final String AGENT_UNAVAILABLE_CODE = "81217005";
    public static final String AGENT_UNAVAILABLE_KEY = "Fine-Plugin-ChatBI_Dora_IM_Agent_Unavailable";

    /**
     * Bot 绑定不存在
     */
    public static final String BOT_BINDING_NOT_FOUND_CODE = "81217006";
    public static final String BOT_BINDING_NOT_FOUND_KEY = "Fine-Plugin-ChatBI_Dora_IM_Bot_Binding_Not_Found";

    /**
     * 无权限操作
     */
    public static final String NO_PERMISSION_CODE = "81217007";
    public static final String NO_PERMISSION_KEY = "Fine-Plugin-ChatBI_Dora_IM_No_Permission";

    /**
     * 凭证无效
     */
    public static final String CREDENTIAL_INVALID_CODE = "81217008";
    /**
     * A general credential error; ImCredentialInvalidException passes a detail text with it, while
     * the channel-specific credential errors further down have their own codes and no detail.
     */
    public static final String CREDENTIAL_INVALID_KEY = "Fine-Plugin-ChatBI_Dora_IM_Credential_Invalid";

    /**
     * 机器人已绑定
     */
    public static final String BOT_ALREADY_BOUND_CODE = "81217009";
    public static final String BOT_ALREADY_BOUND_KEY = "Fine-Plugin-ChatBI_Dora_IM_Bot_Already_Bound";

    /**
     * 渠道连接失败
     */
    public static final String CHANNEL_CONNECT_FAILED_CODE = "81217010";
    /**
     * ImChannelConnectFailedException passes this pair with a detail text, so the thrown message
     * is that text unless it is null.
     */
    public static final String CHANNEL_CONNECT_FAILED_KEY = "Fine-Plugin-ChatBI_Dora_IM_Channel_Connect_Failed";

    /**
     * 飞书 App 不可用
     */
    public static final String FEISHU_APP_UNAVAILABLE_CODE = "81217011";
    public static final String FEISHU_APP_UNAVAILABLE_KEY = "Fine-Plugin-ChatBI_Dora_IM_Feishu_App_Unavailable";

    /**
     * 飞书凭证无效
     */
    public static final String FEISHU_CREDENTIAL_INVALID_CODE = "81217012";
    public static final String FEISHU_CREDENTIAL_INVALID_KEY = "Fine-Plugin-ChatBI_Dora_IM_Feishu_Credential_Invalid";

    /**
     * 钉钉 App 不可用
     */
    public static final String DINGTALK_APP_UNAVAILABLE_CODE = "81217013";
    public static final String DINGTALK_APP_UNAVAILABLE_KEY = "Fine-Plugin-ChatBI_Dora_IM_Dingtalk_App_Unavailable";

    /**
     * 钉钉凭证无效
     */
    public static final String DINGTALK_CREDENTIAL_INVALID_CODE = "81217014";
    public static final String DINGTALK_CREDENTIAL_INVALID_KEY = "Fine-Plugin-ChatBI_Dora_IM_Dingtalk_Credential_Invalid";
}
