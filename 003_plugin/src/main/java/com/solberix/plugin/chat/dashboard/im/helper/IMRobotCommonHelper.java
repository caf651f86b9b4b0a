/*
 * Two static helpers for IM robots: one maps an IM user's name to a platform user according to the
 * robot's configured match type, the other rebuilds the server's base address from an incoming
 * request.
 */
package com.solberix.plugin.chat.dashboard.im.helper;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.bean.config.im.IMUserMatchType;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.log.FineLoggerFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class IMRobotCommonHelper {

	/**
	 * Resolved once when the class loads, so ConversationContext must already hold this bean at
	 * first use.
	 */
	private static final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);

	public static UserAuthority buildUserAuthority(String id, String userId, String name) {
		try {
			IMRobotConfigBean robotConfig = conversationConfigService.getIMRobotConfigById(id);
			// In REGEX mode every match of the configured pattern in the name is concatenated into
			// the user name. For example, pattern \d+ on "ab12cd34" gives "1234", and no match
			// gives an empty name.
			if (robotConfig.getUserMatchType() == IMUserMatchType.REGEX) {
				String userIdMapRegex = robotConfig.getUserIdMapRegex();
				Pattern pattern = Pattern.compile(userIdMapRegex);
				Matcher matcher = pattern.matcher(name);
				StringBuilder userName = new StringBuilder();
				while (matcher.find()) {
					userName.append(matcher.group());
				}
				return UserAuthorityUtil.constructUserByUserName(userName.toString());
			}
			return UserAuthorityUtil.constructUserByUserName(name);
		} catch (Exception e) {
			// Any failure, including an invalid pattern, is logged with the IM user id and
			// rethrown unchanged.
			FineLoggerFactory.getLogger().error("[IMUserAuthorityHelper] Failed to build userAuthority, userId: " + userId, e);
			throw e;
		}
	}

	public static String getDomainNameFromRequest(HttpServletRequest request) {
		String requestURI = request.getRequestURI();
		int port = request.getServerPort();
		int index = requestURI.indexOf("/ai/config/im/robot/config");
		String requestURIPrefix = requestURI.substring(0, index);
		return request.getScheme() + "://" + request.getServerName() + (port == 80 || port == 443 ? "" : ":" + port) + requestURIPrefix;
	}

}
