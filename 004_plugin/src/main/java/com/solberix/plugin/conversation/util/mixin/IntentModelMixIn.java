/*
 * Jackson mix-in that tags polymorphic values with a logical type name in a "model_type" property.
 */
package com.solberix.plugin.conversation.util.mixin;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "model_type"
)
public abstract class IntentModelMixIn {

}
