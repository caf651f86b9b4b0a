/*
 * Lombok data holder. The all-args constructor takes the tag name first, then the id.
 */
package com.solberix.plugin.conversation.dto.datatag;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 标签的名称和 id
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TagNameDTO {
    private String tagName;

    private String tagId;
}
