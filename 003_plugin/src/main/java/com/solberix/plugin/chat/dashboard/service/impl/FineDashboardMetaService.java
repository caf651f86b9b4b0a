/*
 * Resolves the metadata records behind one published dashboard entry. It reads the entry's publish
 * info, then asks the repository for a record for each report id and each widget id. Ids with no
 * record are dropped without notice. An entry with no publish info yields an empty list.
 */
package com.solberix.plugin.chat.dashboard.service.impl;

import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.plugin.chat.dashboard.bi.helper.PublishInfoHelper;
import com.solberix.plugin.chat.dashboard.es.repo.SubjectResourceMetaInfoRepository;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.service.DashboardMetaService;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@AutoBind
public class FineDashboardMetaService implements DashboardMetaService {
    /**
     * Looked up once from ConversationContext when the instance is created, so the bean must
     * already be registered by then.
     */
    private final SubjectResourceMetaInfoRepository subjectResourceMetaInfoRepository = ConversationContext.getBean(SubjectResourceMetaInfoRepository.class);

    @Override
    public List<SubjectResourceMetaInfo> getMetaInfoListByEntryId(String entryId) {
        Optional<BIPublishInfoBean> publishSubjectInfo = PublishInfoHelper.getPublishSubjectInfo(entryId);

        if (!publishSubjectInfo.isPresent()) {
            return Collections.emptyList();
        }

        BIPublishInfoBean publishSubjectInfoBean = publishSubjectInfo.get();
        // Report ids keep the order the publish info lists them in, and each id costs one
        // repository lookup.
        List<SubjectResourceMetaInfo> reportMetaList = publishSubjectInfoBean.getPublishReportIds()
                .stream()
                .map(subjectResourceMetaInfoRepository::getMetaInfo)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        List<SubjectResourceMetaInfo> widgetMetaList = publishSubjectInfoBean.getPublishWidgetIds()
                .stream()
                .map(subjectResourceMetaInfoRepository::getMetaInfo)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        // Report records come before widget records and duplicates are not merged, so an id listed
        // as both a report and a widget appears twice.
        return Stream.concat(reportMetaList.stream(), widgetMetaList.stream())
                .collect(Collectors.toList());
    }
}
