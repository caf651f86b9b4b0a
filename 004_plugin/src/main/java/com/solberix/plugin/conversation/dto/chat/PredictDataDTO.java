/*
 * Pairs a chart preview with the actual predicted field values; Lombok generates all accessors.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.solberix.plugin.conversation.dto.FieldDataDTO;

import lombok.Data;

import java.util.List;

@Data
public class PredictDataDTO {
    //  预测预热数据
    private AIResolvedChartDTO previewData;
    //  预测实际数据
    private List<FieldDataDTO> predictData;
}
