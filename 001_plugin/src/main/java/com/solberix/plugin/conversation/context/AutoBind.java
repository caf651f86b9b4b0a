/*
 * Runtime marker read by ConversationContextModule; isDCCombined flags the DC half of a bean pair.
 */
package com.solberix.plugin.conversation.context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AutoBind {
    // 是否需要绑定到 DC
    boolean isDCCombined() default false;
}
