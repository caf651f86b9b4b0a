package com.solberix.dashboard.api.bean.report;

import com.fr.third.esotericsoftware.kryo.Kryo;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Host stand-in: the BI platform's ReportBean, with only the members the plug-in calls.
 */
public class ReportBean implements Cloneable {
    private static final ThreadLocal<Kryo> COPIER = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    });

    /**
     * A deep copy, so that a template report can be handed out and edited without touching the
     * original.
     */
    @Override
    public ReportBean clone() {
        return COPIER.get().copy(this);
    }
}
