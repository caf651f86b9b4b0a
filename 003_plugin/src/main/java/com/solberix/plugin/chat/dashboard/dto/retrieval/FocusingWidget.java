/*
 * Marks the item kinds that a dashboard retrieval result can single out. On reading, Jackson uses
 * the "type" property to pick one of the three listed classes, and on writing it adds that
 * property itself.
 */
package com.solberix.plugin.chat.dashboard.dto.retrieval;

import com.fr.third.fasterxml.jackson.annotation.JsonSubTypes;
import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type"
)
@JsonSubTypes({
        // These ids are literal strings, kept apart from the Type constants below, so the two must
        // be changed together.
        @JsonSubTypes.Type(value = FocusingNormalWidget.class, name = "WIDGET"),
        @JsonSubTypes.Type(value = FocusingTabWidget.class, name = "TAB"),
        @JsonSubTypes.Type(value = FocusingTextWidget.class, name = "TEXT")
})
public interface FocusingWidget {

    enum Type {
        WIDGET,
        TAB,
        TEXT
    }

    Type getType();

    String getId();

    String getName();
}
