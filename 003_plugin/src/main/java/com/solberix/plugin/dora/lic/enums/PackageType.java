/*
 * Whether a function point or category belongs to the basic or the add-on package.
 */
package com.solberix.plugin.dora.lic.enums;

public enum PackageType {
    BASIC,
    ADDON
}
