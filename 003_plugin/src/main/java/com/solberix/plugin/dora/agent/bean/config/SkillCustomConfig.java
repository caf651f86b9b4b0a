/*
 * Marker type with no methods for a skill's custom settings; Jackson uses its annotations to
 * choose the concrete class when reading JSON.
 */
package com.solberix.plugin.dora.agent.bean.config;

import com.solberix.plugin.dora.agent.bean.config.impl.CustomSkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.config.impl.GenericSkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.config.impl.PptxTemplateFillSkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.config.impl.ReportSkillCustomConfig;
import com.fr.third.fasterxml.jackson.annotation.JsonSubTypes;
import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * When writing JSON, a "type" property holds the subtype's logical name; when reading, that
 * property selects the class, so a value other than the four listed names cannot be mapped.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = GenericSkillCustomConfig.class, name = "generic"),
        @JsonSubTypes.Type(value = ReportSkillCustomConfig.class, name = "report"),
        @JsonSubTypes.Type(value = CustomSkillCustomConfig.class, name = "custom"),
        @JsonSubTypes.Type(value = PptxTemplateFillSkillCustomConfig.class, name = "pptx_template_fill")
})
public interface SkillCustomConfig {
}
