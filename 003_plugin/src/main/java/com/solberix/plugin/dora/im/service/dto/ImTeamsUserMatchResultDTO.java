package com.solberix.plugin.dora.im.service.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * IM 通道用户登录匹配结果。
 * <p>
 * 汇总批量匹配结果，包含已匹配、待确认、未匹配等分类统计
 * 以及每条用户的映射建议详情。
 * </p>
 *
 * @see ImTeamsUserMappingSuggestionDTO
 */
@Data
@Builder
public class ImTeamsUserMatchResultDTO {
	/**
	 * IM 渠道类型标识。
	 */
	private String channelType;

	/**
	 * 匹配请求中的总用户数。
	 */
	private int total;

	/**
	 * 跳过的已映射用户数。
	 */
	private int skippedMappedCount;

	/**
	 * 本次匹配成功的用户数。
	 */
	private int matchedCount;

	/**
	 * 待确认映射的用户数。
	 */
	private int pendingConfirmationCount;

	/**
	 * 无匹配的用户数。
	 */
	private int unmatchedCount;

	/**
	 * 每条用户的映射建议列表。
	 */
	private List<ImTeamsUserMappingSuggestionDTO> suggestions;
}
