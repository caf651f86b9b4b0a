/*
 * Pairs an edit session id with an edit key id, and Lombok generates the accessors.
 */
package com.solberix.plugin.conversation.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class EditSession {
    private String editSessionId;
    private String editKeyId;
}
