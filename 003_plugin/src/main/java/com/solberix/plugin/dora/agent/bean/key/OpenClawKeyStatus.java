/*
 * States a key can be in: active, deleted or disabled.
 */
package com.solberix.plugin.dora.agent.bean.key;

public enum OpenClawKeyStatus {
    ACTIVE,
    DELETED,
    DISABLED
}
