/*
 * Configuration entry that holds one user's language as a language tag string, defaulting to
 * "zh-CN"; it is the value type stored per user id in ConversationLanguageConfig's map.
 */
package com.solberix.plugin.conversation.i18n.config;

import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.utils.UniqueKey;

import java.util.Locale;

/**
 * @ClassName UserLanguage
 */
public class UserLanguage extends UniqueKey {

    @Identifier("language")
    private Conf<String> language = Holders.simple(Locale.CHINA.toLanguageTag());

    public String getLanguage(){
        return language.get();
    }

    public void setLanguage(String language){
        this.language.set(language);
    }

}
