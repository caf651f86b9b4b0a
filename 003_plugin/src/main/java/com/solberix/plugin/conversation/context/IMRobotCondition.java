/*
 * Matches only when Class.forName can load com.lark.oapi.Client, meaning that library is on the
 * classpath.
 */
package com.solberix.plugin.conversation.context;

/**
 * @funcName: IMRobotCondition
 */
public class IMRobotCondition implements Condition {
    @Override
    public boolean matches() {
        try {
            Class.forName("com.lark.oapi.Client");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
