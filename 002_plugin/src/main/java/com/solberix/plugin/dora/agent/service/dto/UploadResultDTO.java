/*
 * Reports an upload: the file items, a boxed success flag and a message.
 */
package com.solberix.plugin.dora.agent.service.dto;

import java.util.List;
import lombok.Data;

@Data
public class UploadResultDTO {

    private List<UploadFileItemDTO> files;

    private Boolean success;

    private String message;
}
