/*
 * Holds the parsed result of one file as a list of its parsed sheets.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file.parser;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParsedFileDataset {
    private List<ParsedSheetData> sheets;
}
