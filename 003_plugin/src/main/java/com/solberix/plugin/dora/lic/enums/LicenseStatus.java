/*
 * Registration state of the license, as reported in the overall status.
 */
package com.solberix.plugin.dora.lic.enums;

public enum LicenseStatus {
    UNREGISTERED,
    REGISTERED,
    EXPIRED,
}
