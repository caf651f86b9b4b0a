/*
 * Two principal kinds, USER and GROUP, with no fields or methods.
 */
package com.solberix.plugin.dora.auth.enums;

public enum DoraPrincipalType {
    USER,
    GROUP
}
