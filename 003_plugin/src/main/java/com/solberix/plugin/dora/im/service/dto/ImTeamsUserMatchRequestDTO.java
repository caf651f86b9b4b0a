package com.solberix.plugin.dora.im.service.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * IM 通道用户登录匹配请求。
 * <p>
 * 包含渠道类型和待匹配的外部用户列表。
 * </p>
 *
 * @see ImTeamsExternalUserDTO
 * @see ImTeamsUserMatchResultDTO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImTeamsUserMatchRequestDTO {
	/**
	 * IM 渠道类型标识。
	 */
	private String channelType;

	/**
	 * 待匹配的外部用户列表。
	 */
	private List<ImTeamsExternalUserDTO> users;
}
