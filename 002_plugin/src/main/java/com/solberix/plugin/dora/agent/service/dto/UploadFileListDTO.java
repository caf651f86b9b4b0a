/*
 * Wraps a list of uploaded file items in a Lombok data bean.
 */
package com.solberix.plugin.dora.agent.service.dto;

import java.util.List;
import lombok.Data;

@Data
public class UploadFileListDTO {

    private List<UploadFileItemDTO> files;
}
