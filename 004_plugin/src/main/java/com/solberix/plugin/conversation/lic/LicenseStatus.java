/*
 * Three license states derived by VT4QA.getLicenseStatus: trial, registered, or expired.
 */
package com.solberix.plugin.conversation.lic;

public enum LicenseStatus {
    /**
     * 未注册：试用版
     */
    UNREGISTERED,
    /**
     * 已注册
     */
    REGISTERED,
    /**
     * 已过期
     */
    EXPIRED
}
