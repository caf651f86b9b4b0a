/*
 * Matches only when the named provider class can be loaded with Class.forName, so a binding can
 * depend on whether that class is present.
 */
package com.solberix.plugin.conversation.context;

public class DCCondition implements Condition {

    @Override
    public boolean matches() {
        // 判断是否存在目标类
        try {
            Class.forName("com.solberix.provider.api.dc.DcIndexDimensionProvider");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
