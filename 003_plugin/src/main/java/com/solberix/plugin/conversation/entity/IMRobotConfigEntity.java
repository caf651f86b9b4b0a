/*
 * Maps a robot configuration row in fine_ai_im_config: a bot name, its im type and robot type, how
 * users are matched, a user id mapping regex, a domain and two parameter strings. im_type and
 * robot_type are indexed, so configurations are looked up by those values. The full constructor
 * sets the inherited id first, and the no-argument one leaves every field null. Getters and
 * setters are plain and do no validation.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_im_config", indexes = {
	@Index(name = "ai_im_type", columnList = "im_type"),
	@Index(name = "ai_robot_type", columnList = "robot_type")
})
public class IMRobotConfigEntity extends BaseEntity {

	@Column(name = "bot_name")
	private String botName;

	@Column(name = "im_type")
	private String imType;

	@Column(name = "robot_type")
	private String robotType;

	@Column(name = "user_match_type")
	private String userMatchType;

	// Stored as a plain string. Nothing here compiles or checks it as a regular expression, so an
	// invalid pattern saves without error.
	@Column(name = "user_id_map_regex")
	private String userIdMapRegex;

	@Column(name = "domain_name")
	private String domainName;

	// Both parameter columns use the default length of 255, unlike the 4000-character text columns
	// of the other entities, so large parameter payloads may not fit.
	@Column(name = "im_robot_params")
	private String imRobotParams;

	@Column(name = "params")
	private String params;

	public IMRobotConfigEntity() {}

	// All nine parameters are Strings, so the types do not enforce argument order. The first goes
	// to setId and the other eight are copied unchecked.
	public IMRobotConfigEntity(String id, String botName, String imType, String robotType, String userMatchType, String userIdMapRegex, String domainName, String imRobotParams, String params) {
		setId(id);
		this.botName = botName;
		this.imType = imType;
		this.robotType = robotType;
		this.userMatchType = userMatchType;
		this.userIdMapRegex = userIdMapRegex;
		this.domainName = domainName;
		this.imRobotParams = imRobotParams;
		this.params = params;
	}

	public String getBotName() {
		return botName;
	}

	public void setBotName(String botName) {
		this.botName = botName;
	}

	public String getImType() {
		return imType;
	}

	public void setImType(String imType) {
		this.imType = imType;
	}

	public String getRobotType() {
		return robotType;
	}

	public void setRobotType(String robotType) {
		this.robotType = robotType;
	}

	public String getUserMatchType() {
		return userMatchType;
	}

	public void setUserMatchType(String userMatchType) {
		this.userMatchType = userMatchType;
	}

	public String getUserIdMapRegex() {
		return userIdMapRegex;
	}

	public void setUserIdMapRegex(String userIdMapRegex) {
		this.userIdMapRegex = userIdMapRegex;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getImRobotParams() {
		return imRobotParams;
	}

	public void setImRobotParams(String imRobotParams) {
		this.imRobotParams = imRobotParams;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}
}
