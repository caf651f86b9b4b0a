/*
 * Collects a channel type and a list of bindings between external identities and Dora user names,
 * and converts the items into service-layer DTOs. toItemDTOs walks getNormalizedItems, so a null
 * list gives an empty result. Every field of each item is trimmed through that item's normalized
 * getters.
 */
package com.solberix.plugin.dora.im.controller.request;

import com.solberix.plugin.dora.im.service.dto.ImUserMappingBatchBindItemDTO;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * 批量绑定 IM 用户映射请求。
 * 支持一次提交多个外部用户与 Dora 用户的绑定关系。
 */
@Data
public class ImUserMappingBatchBindRequest {

    @NotBlank(message = "channelType can not be blank")
    private String channelType;

    @NotEmpty(message = "items 不能为空")
    private List<Item> items;

    public String getNormalizedChannelType() {
        return channelType == null ? null : channelType.trim();
    }

    /**
     * When the list is present, this returns the live list rather than a copy; only a null list is
     * replaced by a fresh empty one.
     */
    public List<Item> getNormalizedItems() {
        if (items == null) {
            return new ArrayList<Item>();
        }
        return items;
    }

    public List<ImUserMappingBatchBindItemDTO> toItemDTOs() {
        List<ImUserMappingBatchBindItemDTO> result = new ArrayList<ImUserMappingBatchBindItemDTO>();
        // Null items are not skipped: each one yields a DTO whose three fields are all null, so
        // [x, null] gives two DTOs.
        for (Item item : getNormalizedItems()) {
            result.add(ImUserMappingBatchBindItemDTO.builder()
                    .externalIdentity(item == null ? null : item.getNormalizedExternalIdentity())
                    .externalDisplayName(item == null ? null : item.getNormalizedExternalDisplayName())
                    .doraUserName(item == null ? null : item.getNormalizedDoraUserName())
                    .build());
        }
        return result;
    }

    @Data
    public static class Item {
        private String externalIdentity;
        private String externalDisplayName;
        private String doraUserName;

        public String getNormalizedExternalIdentity() {
            return externalIdentity == null ? null : externalIdentity.trim();
        }

        public String getNormalizedExternalDisplayName() {
            return externalDisplayName == null ? null : externalDisplayName.trim();
        }

        public String getNormalizedDoraUserName() {
            return doraUserName == null ? null : doraUserName.trim();
        }
    }
}
