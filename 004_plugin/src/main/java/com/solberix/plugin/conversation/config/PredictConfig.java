/*
 * Stores a single prediction switch that is on by default and is read fresh on every call.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

public class PredictConfig extends DefaultConfiguration {


    private static PredictConfig instance;

    public static PredictConfig getInstance() {
        if(instance ==null){
            instance = (PredictConfig) ConfigContext.getConfigInstance(PredictConfig.class);
        }
        return instance;
    }

    @Identifier("enable")
    private final Conf<Boolean> enable =  Holders.simple(Boolean.TRUE);

    public boolean isEnable() {
        // Invalidates the cache before each read, so the current stored value is returned rather
        // than a cached copy.
        enable.invalidateCache();
        return enable.get();
    }

    public void setEnable(boolean enable) {
        this.enable.set(enable);
    }
}
