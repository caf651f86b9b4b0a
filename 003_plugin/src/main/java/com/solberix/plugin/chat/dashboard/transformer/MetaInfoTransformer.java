/*
 * Declares a conversion from a list of learning resource beans into a list of subject resource
 * metadata.
 */
package com.solberix.plugin.chat.dashboard.transformer;

import com.solberix.plugin.chat.dashboard.bean.LearningResourceBean;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;

import java.util.List;

public interface MetaInfoTransformer {

    List<SubjectResourceMetaInfo> transform(List<LearningResourceBean> learningResourceBeans);
}
