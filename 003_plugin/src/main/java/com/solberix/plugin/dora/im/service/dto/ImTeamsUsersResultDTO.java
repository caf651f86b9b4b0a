/*
 * Result of a Teams user listing: channel type, an int total and the users.
 */
package com.solberix.plugin.dora.im.service.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImTeamsUsersResultDTO {
    private String channelType;
    private int total;
    private List<ImTeamsExternalUserDTO> users;
}
