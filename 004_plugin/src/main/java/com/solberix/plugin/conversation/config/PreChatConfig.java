/*
 * Stores a pre-chat switch, off by default, and a URL, empty by default.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

public class PreChatConfig extends DefaultConfiguration {


    private static PreChatConfig instance;

    public static PreChatConfig getInstance() {
        if(instance ==null){
            instance = (PreChatConfig) ConfigContext.getConfigInstance(PreChatConfig.class);
        }
        return instance;
    }

    @Identifier("enable")
    private final Conf<Boolean> enable =  Holders.simple(Boolean.FALSE);

    @Identifier("url")
    private final Conf<String> url = Holders.simple("");


    public boolean isEnable() {
        // Dropping the cached value first makes each read fetch the stored value again, so changes
        // made elsewhere show up.
        enable.invalidateCache();
        return enable.get();
    }

    public void setEnable(boolean enable) {
        // Sets the holder directly, without the Configurations.update wrapper the other config
        // classes use.
        this.enable.set(enable);
    }

    public String getUrl() {
        url.invalidateCache();
        return url.get();
    }

    public void setUrl(String url) {
        this.url.set(url);
    }
}
