/*
 * Lombok-generated data holder that pairs a system default language string with a flag saying
 * whether users may pick their own language.
 */
package com.solberix.plugin.conversation.i18n.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @ClassName SystemLanguageConfigBean
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SystemLanguageConfigBean {
    private String defaultLanguage;
    private boolean enableUserCustom;
}
