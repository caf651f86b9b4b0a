/*
 * Immutable query parameters that add a boolean flag and a subject id to the base parameters, all
 * set through one Lombok super-builder.
 */
package com.solberix.plugin.conversation.service.query.params;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class RegenerateQueryParams extends BaseQueryParams {

    private final boolean isolatedConversation;

    private final String subjectId;

}
