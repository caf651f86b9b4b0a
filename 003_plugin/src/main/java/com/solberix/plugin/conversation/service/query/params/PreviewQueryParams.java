/*
 * Immutable query parameters that add an optional, possibly null chart type to the base
 * parameters; equality also compares base fields.
 */
package com.solberix.plugin.conversation.service.query.params;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import org.jetbrains.annotations.Nullable;

@SuperBuilder
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class PreviewQueryParams extends BaseQueryParams {

    @Nullable
    private final String chartType;

}
