/*
 * Accepts a channel type and a list of external user records, and converts them into the
 * service-layer match request DTO. toDTO pairs the trimmed channel type with the result of
 * toUsersDTO. toUsersDTO trims every string field of each non-null user item and passes
 * accountEnabled through unchanged. It also gives each DTO its own shallow copy of the raw map.
 * Null entries are skipped, and a null list yields an empty user list.
 */
package com.solberix.plugin.dora.im.controller.request;

import com.solberix.plugin.dora.im.service.dto.ImTeamsExternalUserDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUserMatchRequestDTO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ImTeamsUserMatchRequest {

    @NotBlank(message = "channelType can not be blank")
    private String channelType;

    @NotNull(message = "users can not be null")
    private List<UserItem> users;

    public String getNormalizedChannelType() {
        return channelType == null ? null : channelType.trim();
    }

    public List<ImTeamsExternalUserDTO> toUsersDTO() {
        List<ImTeamsExternalUserDTO> result = new ArrayList<>();
        // Covers the case where validation has not run: a null list becomes an empty result
        // instead of throwing when the loop starts.
        if (users == null) {
            return result;
        }
        for (UserItem item : users) {
            // Null entries are dropped, so the result can be shorter than users; for example, [a,
            // null, b] yields two DTOs.
            if (item == null) {
                continue;
            }
            result.add(ImTeamsExternalUserDTO.builder()
                    .externalIdentity(trim(item.getExternalIdentity()))
                    .identitySource(trim(item.getIdentitySource()))
                    .userPrincipalName(trim(item.getUserPrincipalName()))
                    .mail(trim(item.getMail()))
                    .mobilePhone(trim(item.getMobilePhone()))
                    .displayName(trim(item.getDisplayName()))
                    .givenName(trim(item.getGivenName()))
                    .surname(trim(item.getSurname()))
                    .accountEnabled(item.getAccountEnabled())
                    .userType(trim(item.getUserType()))
                    .raw(item.copyRaw())
                    .build());
        }
        return result;
    }

    public ImTeamsUserMatchRequestDTO toDTO() {
        return ImTeamsUserMatchRequestDTO.builder()
                .channelType(getNormalizedChannelType())
                .users(toUsersDTO())
                .build();
    }

    /**
     * Null-safe trim shared by all string fields; a whitespace-only value becomes an empty string,
     * not null.
     */
    private String trim(String value) {
        return value == null ? null : value.trim();
    }

    @Data
    public static class UserItem {
        private String externalIdentity;
        private String identitySource;
        private String userPrincipalName;
        private String mail;
        private String mobilePhone;
        private String displayName;
        private String givenName;
        private String surname;
        private Boolean accountEnabled;
        private String userType;
        private Map<String, Object> raw;

        /**
         * LinkedHashMap keeps the original key order, but the copy is shallow, so nested values
         * are still shared with this item's map.
         */
        private Map<String, Object> copyRaw() {
            return raw == null ? null : new LinkedHashMap<String, Object>(raw);
        }
    }
}
