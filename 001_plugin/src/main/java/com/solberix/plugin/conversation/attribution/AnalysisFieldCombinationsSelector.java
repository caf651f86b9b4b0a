/*
 * Picks the field combinations to analyse for a main metric, given a transfer model, the user's
 * authority, the subject schema and a combined flag.
 */
package com.solberix.plugin.conversation.attribution;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;

import java.util.List;

public interface AnalysisFieldCombinationsSelector {

    List<FieldCombination> select(String mainMetricId, String transferModelId, UserAuthority userAuth, SubjectSchemaBean schemaBean, boolean isDCCombined);
}
