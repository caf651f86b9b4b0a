/*
 * Holds the immutable fields that every query kind shares. SuperBuilder lets subclass builders set
 * these fields. Getters, toString and equality are generated, and subclasses include them through
 * callSuper.
 */
package com.solberix.plugin.conversation.service.query.params;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 一次问答查询共有的参数：问句、会话 id、用户权限和本次查询的 id
 */
@SuperBuilder
@Getter
@ToString
@EqualsAndHashCode
public class BaseQueryParams {

    private final QuerySentence question;

    private final String sessionId;

    private final UserAuthority userAuthority;

    private final String queryId;

}
