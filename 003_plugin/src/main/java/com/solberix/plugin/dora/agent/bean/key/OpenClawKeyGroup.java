/*
 * Groups a permission definition can belong to: write, read or unknown.
 */
package com.solberix.plugin.dora.agent.bean.key;

public enum OpenClawKeyGroup {
    WRITE,
    READ,
    UNKNOWN
}
