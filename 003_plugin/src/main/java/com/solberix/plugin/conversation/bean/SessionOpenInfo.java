/*
 * Immutable Lombok holder of a user authority plus subject, edit-key and edit-session ids, set
 * once by its constructor.
 */
package com.solberix.plugin.conversation.bean;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SessionOpenInfo {
    private final UserAuthority userAuthority;
    private final String subjectId;
    private final String editKeyId;
    private final String editSessionId;
}
