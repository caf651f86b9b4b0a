package com.solberix.plugin.dora.agent.service.dto.dataquery;

import java.util.List;
import lombok.Data;

@Data
public class SelectedDatasourceDTO {

    private String sourceId;

    private String type;

    private String name;

    private List<Object> attributes;
}
