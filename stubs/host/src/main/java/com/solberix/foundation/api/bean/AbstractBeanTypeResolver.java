package com.solberix.foundation.api.bean;

import com.fr.third.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;

/**
 * Host stand-in: the BI platform's AbstractBeanTypeResolver, with only the members the plug-in calls.
 * A Jackson type id resolver base, so subclasses can be named in @JsonTypeIdResolver.
 */
public abstract class AbstractBeanTypeResolver extends TypeIdResolverBase {
}
