package com.solberix.plugin.conversation.bean.outlier;

import com.solberix.plugin.conversation.dto.AbnormalDataDTO;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Represents the results of an outlier check, including abnormal data and recommended questions.
 * <p>
 * This class is used to encapsulate the results of an outlier check performed on a dataset. It contains
 * a list of abnormal data points and a list of recommended questions for further investigation.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class OutlierCheckResult {
    /**
     * List of abnormal data points found during the outlier check.
     */
    List<AbnormalDataDTO> abnormalData;

    /**
     * List of recommended questions for further investigation of the data.
     */
    List<String> recommendQuestions;
}
