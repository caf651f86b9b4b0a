/*
 * Runtime-retained marker for classes that the context module scans and binds.
 */
package com.solberix.plugin.conversation.context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AutoBind {

}
