/*
 * Jackson mix-in that lets the class it is mixed into be created through a two-argument
 * constructor bound to the JSON properties field and data, where data may be absent.
 */
package com.solberix.plugin.conversation.util.mixin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;

import java.util.List;

import javax.annotation.Nullable;

public abstract class TableFieldDataMixIn {
	
	@JsonCreator
	public TableFieldDataMixIn(@JsonProperty("field") TableFieldInfo field,
	                           @JsonProperty("data") @Nullable List<Object> data) {
	}
}
