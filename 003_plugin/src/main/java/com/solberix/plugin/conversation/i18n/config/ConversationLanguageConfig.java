/*
 * Keeps the conversation language settings in the platform configuration: a default language tag,
 * a switch for per-user choice, and a map from user id to UserLanguage. The getters read the
 * holders directly, while every setter wraps its change in Configurations.update with a
 * WorkerAdaptor bound to this class. getInstance fetches the single instance from ConfigContext on
 * first use and caches it.
 */
package com.solberix.plugin.conversation.i18n.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.ObjectMapConf;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * @ClassName ConversationLanguageConfig
 */
public class ConversationLanguageConfig extends DefaultConfiguration {
    @Identifier("enableUserCustom")
    private final Conf<Boolean> enableUserCustom = Holders.simple(false);
    /**
     * Locale.CHINA.toLanguageTag() gives "zh-CN"; the value is kept as a tag string and parsed
     * only when a Locale is requested.
     */
    @Identifier("defaultLanguage")
    private final Conf<String> defaultLanguage = Holders.simple(Locale.CHINA.toLanguageTag());
    @Identifier("userCustomLanguage")
    private final ObjectMapConf<Map<String, UserLanguage>> userCustomLanguage = Holders.objMap(
            new HashMap<>(), String.class, UserLanguage.class
    );
    /**
     * Set by the first getInstance call and reused on every call after that.
     */
    private static ConversationLanguageConfig instance;

    public static ConversationLanguageConfig getInstance() {
        if (instance == null) {
            instance = (ConversationLanguageConfig) ConfigContext.getConfigInstance(ConversationLanguageConfig.class);
        }
        return instance;
    }

    public boolean getEnableUserCustom(){
        return enableUserCustom.get();
    }

    public void setEnableUserCustom(final boolean enableValue){
        Configurations.update(new WorkerAdaptor(ConversationLanguageConfig.class) {
            @Override
            public void run() {
                // The qualified this reaches the outer config's holder from inside the anonymous
                // worker.
                ConversationLanguageConfig.this.enableUserCustom.set(enableValue);
            }
        });
    }

    public String getDefaultLanguage(){
        return  defaultLanguage.get();
    }

    /**
     * Parses the stored tag, so "zh-CN" yields Locale.CHINA; ill-formed subtags are dropped rather
     * than causing an exception.
     */
    public Locale getDefaultLanguageLocale(){
        return Locale.forLanguageTag(defaultLanguage.get());
    }

    /**
     * The parameter shadows the field, which is why the worker below writes through
     * ConversationLanguageConfig.this; the tag is not validated here.
     */
    public void setDefaultLanguage(final String defaultLanguage){
        Configurations.update(new WorkerAdaptor(ConversationLanguageConfig.class) {
            @Override
            public void run() {
                ConversationLanguageConfig.this.defaultLanguage.set(defaultLanguage);
            }
        });
    }

    public void removeUserLanguage(String userId){
        Configurations.update(new WorkerAdaptor(ConversationLanguageConfig.class) {
            @Override
            public void run() {
                userCustomLanguage.remove(userId);
            }
        });
    }

    /**
     * Adds the user's entry, or replaces an existing one, inside a configuration update.
     */
    public void setUserLanguage(String userId, UserLanguage language){
        Configurations.update(new WorkerAdaptor(ConversationLanguageConfig.class) {
            @Override
            public void run() {
                userCustomLanguage.put(userId,language);
            }
        });
    }

    public UserLanguage getUserLanguage(final String userId){
        return userCustomLanguage.get(userId);
    }

}
