/*
 * Holds corpId, corpSecret, token and encodingAesKey for WeCom userid resolution; configured is a
 * separate flag, false unless the builder sets it.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ImWecomUseridResolverConfigDTO {
    private String corpId;
    private String corpSecret;
    private String token;
    private String encodingAesKey;
    private boolean configured;
}
