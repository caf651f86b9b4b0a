package com.solberix.dashboard.api.bean.widget;

import com.fr.third.esotericsoftware.kryo.Kryo;
import com.fr.third.esotericsoftware.kryo.serializers.CollectionSerializer;
import com.fr.third.fasterxml.jackson.annotation.JsonSubTypes;
import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solberix.dashboard.api.bean.widget.chart.VanChartWidgetBean;
import com.solberix.dashboard.api.bean.widget.detail.DetailWidgetBean;
import com.solberix.dashboard.api.bean.widget.table.CrossTableBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Host stand-in: the BI platform's WidgetBean, with only the members the plug-in calls. A widget's
 * JSON reads back to its class by its "type" code (group table 1, cross table 2, detail 4, chart 5).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = TableWidgetBean.class, name = "1"), @JsonSubTypes.Type(value = CrossTableBean.class, name = "2"),
        @JsonSubTypes.Type(value = DetailWidgetBean.class, name = "4"), @JsonSubTypes.Type(value = VanChartWidgetBean.class, name = "5")})
public abstract class WidgetBean implements Cloneable {
    private String wid;

    public String getWid() {
        return wid;
    }

    public void setWid(String wid) {
        this.wid = wid;
    }

    private static final ThreadLocal<Kryo> COPIER = ThreadLocal.withInitial(WidgetBean::copier);

    /**
     * A deep copier of widget beans and what holds them: objects are made without their
     * constructors, and a fixed-size list (Arrays.asList, which takes no additions) is copied into
     * a list that does.
     */
    public static Kryo copier() {
        Kryo kryo = new Kryo();
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        kryo.addDefaultSerializer(Arrays.asList().getClass(), new CollectionSerializer() {
            @Override
            protected Collection createCopy(Kryo copier, Collection original) {
                return new ArrayList<>(original.size());
            }
        });
        return kryo;
    }

    /**
     * A deep copy of the same runtime class, so that a template bean can be handed out and edited
     * without touching the original.
     */
    @Override
    public WidgetBean clone() {
        return COPIER.get().copy(this);
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private WidgetSourceBean tableSource;

    public WidgetSourceBean getTableSource() {
        return tableSource;
    }

    public void setTableSource(WidgetSourceBean tableSource) {
        this.tableSource = tableSource;
    }
    private String reportId;

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    /**
     * Hands this bean to the visitor's visit overload for its class; each widget class overrides
     * this so that its own overload is chosen.
     */
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
