package com.solberix.plugin.chat.dashboard.dto.retrieval;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A focused text widget. A text widget has no title of its own, so its text content stands as its
 * name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FocusingTextWidget implements FocusingWidget {
    private String id;
    private String name;

    @JsonIgnore
    @Override
    public Type getType() {
        return Type.TEXT;
    }
}
