/*
 * Holds the passport activity settings as persisted configuration under its own namespace: an
 * event name, start and end times in epoch milliseconds, and an invite code. The settings are
 * reached through a lazily cached single instance. Each getter turns a null stored value into ""
 * or -1, so callers never see null. update replaces all four fields at once, doing the writes
 * inside a Configurations.update worker.
 */
package com.solberix.plugin.dora.passport.config;

import com.solberix.plugin.dora.passport.service.dto.DoraPassportActivityConfigDTO;
import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class DoraPassportActivityConfig extends DefaultConfiguration {

    @Identifier("eventName")
    private final Conf<String> eventName = Holders.simple("");

    /**
     * -1 stands for "no time set". The activity controller treats any time not above zero as
     * unconfigured.
     */
    @Identifier("eventStartTime")
    private final Conf<Long> eventStartTime = Holders.simple(-1L);

    @Identifier("eventEndTime")
    private final Conf<Long> eventEndTime = Holders.simple(-1L);

    @Identifier("eventInviteCode")
    private final Conf<String> eventInviteCode = Holders.simple("");

    private static DoraPassportActivityConfig INSTANCE;

    private DoraPassportActivityConfig() {
    }

    /**
     * The first call caches the object that ConfigContext returns, and later calls reuse it.
     */
    public static DoraPassportActivityConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = ConfigContext.getConfigInstance(DoraPassportActivityConfig.class);
        }
        return INSTANCE;
    }

    @Override
    public String getNameSpace() {
        return "DoraPassportActivityConfig";
    }

    public String getEventName() {
        return eventName.get() == null ? "" : eventName.get();
    }

    /**
     * Overwrites every field. A null name or invite code in the DTO becomes "", while both times
     * are stored exactly as the DTO gives them.
     */
    public void update(DoraPassportActivityConfigDTO configDTO) {
        Configurations.update(new WorkerAdaptor(DoraPassportActivityConfig.class) {
            @Override
            public void run() {
                eventName.set(configDTO.getEventName() == null ? "" : configDTO.getEventName());
                eventStartTime.set(configDTO.getEventStartTime());
                eventEndTime.set(configDTO.getEventEndTime());
                eventInviteCode.set(configDTO.getEventInviteCode() == null ? "" : configDTO.getEventInviteCode());
            }
        });
    }

    public long getEventStartTime() {
        // Keeps the -1 default when nothing is stored, which makes the controller's
        // greater-than-zero check fail.
        return eventStartTime.get() == null ? -1L : eventStartTime.get();
    }

    public long getEventEndTime() {
        return eventEndTime.get() == null ? -1L : eventEndTime.get();
    }

    public String getEventInviteCode() {
        return eventInviteCode.get() == null ? "" : eventInviteCode.get();
    }
}
