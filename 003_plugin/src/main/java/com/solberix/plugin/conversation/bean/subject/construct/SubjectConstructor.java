/*
 * Contract for turning an index id or a dimension id into an optional TableFieldInfo description.
 */
package com.solberix.plugin.conversation.bean.subject.construct;

import com.solberix.plugin.ai.base.schema.TableFieldInfo;

import java.util.Optional;

public interface SubjectConstructor {

    Optional<TableFieldInfo> constructFieldInfoFromIndexId(String indexId);
    Optional<TableFieldInfo> constructFieldInfoFromDimensionId(String dimensionId);

}
