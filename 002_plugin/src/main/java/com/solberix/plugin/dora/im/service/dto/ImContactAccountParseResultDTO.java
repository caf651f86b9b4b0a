/*
 * Wraps the parsed account mapping items in one list; it can be built with the builder, the
 * no-argument constructor or the all-arguments constructor.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Accounts parsed from an uploaded contact sheet.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImContactAccountParseResultDTO {

    private List<ImContactAccountMappingItemDTO> items;
}
