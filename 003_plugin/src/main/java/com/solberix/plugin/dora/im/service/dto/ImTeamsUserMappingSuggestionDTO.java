package com.solberix.plugin.dora.im.service.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * IM 通道用户登录的匹配建议，包含外部身份信息和 DoraUser 匹配结果。
 *
 * @see ImTeamsUserMatchResultDTO
 * @see ImTeamsExternalUserDTO
 */
@Data
@Builder
public class ImTeamsUserMappingSuggestionDTO {
	/**
	 * Teams 外部用户身份。
	 */
	private String externalIdentity;

	/**
	 * Teams 用户显示名称。
	 */
	private String displayName;

	/**
	 * Teams 用户主体名称。
	 */
	private String userPrincipalName;

	/**
	 * Teams 用户邮箱。
	 */
	private String mail;

	/**
	 * Teams 用户手机号。
	 */
	private String mobilePhone;

	/**
	 * 匹配状态码。
	 */
	private String matchStatus;

	/**
	 * 匹配原因说明。
	 */
	private String matchReason;

	/**
	 * 自动匹配到的 SolbeRix 用户名。
	 */
	private String matchedDoraUserName;

	/**
	 * 候选 SolbeRix 用户名列表。
	 */
	private List<String> candidateDoraUserNames;
}
