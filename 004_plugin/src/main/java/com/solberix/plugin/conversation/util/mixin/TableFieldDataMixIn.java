/*
 * Jackson mix-in whose creator maps the JSON properties "field" and "data" to the target's
 * two-argument constructor, with data allowed to be null.
 */
package com.solberix.plugin.conversation.util.mixin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;

import java.util.List;

import javax.annotation.Nullable;

public abstract class TableFieldDataMixIn {
    @JsonCreator
    public TableFieldDataMixIn(@JsonProperty("field") TableFieldInfo field,
                               @JsonProperty("data") @Nullable List<Object> data) {
    }
}
