package com.solberix.plugin.chat.dashboard.dto.retrieval;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A focused widget that sits in a tab: the name of the tab widget, the name of the tab and the
 * widget itself (normal or text), so the tab can be opened before the widget is shown.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FocusingTabWidget implements FocusingWidget {
    private String id;
    private String name;
    private String tabName;
    private FocusingWidget widget;

    @JsonIgnore
    @Override
    public Type getType() {
        return Type.TAB;
    }
}
