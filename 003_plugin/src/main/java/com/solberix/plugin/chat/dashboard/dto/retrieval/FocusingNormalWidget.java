package com.solberix.plugin.chat.dashboard.dto.retrieval;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A focused chart or other widget, shown by its name. The "type" property is written by
 * FocusingWidget's type info.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FocusingNormalWidget implements FocusingWidget {
    private String id;
    private String name;

    @JsonIgnore
    @Override
    public Type getType() {
        return Type.WIDGET;
    }
}
