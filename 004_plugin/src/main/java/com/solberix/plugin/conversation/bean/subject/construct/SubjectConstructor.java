/*
 * Contract for turning an index id or a dimension id into an optional TableFieldInfo.
 */
package com.solberix.plugin.conversation.bean.subject.construct;

import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;

import java.util.Optional;

public interface SubjectConstructor {

    Optional<TableFieldInfo> constructFieldInfoFromIndexId(String indexId);

    Optional<TableFieldInfo> constructFieldInfoFromDimensionId(String dimensionId);
}
