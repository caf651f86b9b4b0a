/*
 * Pairs a channel type with a match mode string; Lombok generates builder, accessors, field-based
 * equality and toString.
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
public class ImUserMatchModeDTO {
    private String channelType;
    private String matchMode;
}
