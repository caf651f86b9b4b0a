/*
 * Lombok-generated data holder for one user's language string, together with a flag saying whether
 * a custom choice is enabled.
 */
package com.solberix.plugin.conversation.i18n.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @ClassName UserLanguageConfigBean
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserLanguageConfigBean {
    private String language;
    private boolean enableCustom;
}
