package com.solberix.dashboard.api.bean.widget.style;

/**
 * Host stand-in: the BI platform's TemplateStyle, with only the members the plug-in calls.
 */
public class TemplateStyle implements Cloneable {

    /**
     * A field-by-field copy of the same class.
     */
    @Override
    public TemplateStyle clone() {
        try {
            return (TemplateStyle) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The theme's name, as its theme file gives it.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
