/*
 * A runtime-retained annotation for classes and methods that holds a list of refer strings and a
 * VisitReferStrategy, read by reflection.
 */
package com.solberix.plugin.conversation.annotation;

import com.fr.decision.webservice.annotation.VisitReferStrategy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 开放接口鉴权
 *
 */
@Target({
        ElementType.TYPE,
        ElementType.METHOD
})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ConversationVisitRefer {
    // Both members have defaults, so the annotation can be used bare: an empty refer list and the
    // AND strategy.
    String[] refer() default {};

    VisitReferStrategy strategy() default VisitReferStrategy.AND;
}
