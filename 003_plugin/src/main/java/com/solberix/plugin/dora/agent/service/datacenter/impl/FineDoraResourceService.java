/*
 * Builds a flat list of BI entry nodes for the requesting user and checks which subjects have no
 * tables. The entry tree is read from the entry service, and only subject and directory entries
 * are kept. Then, for each subject entry, the publish service returns that subject's published
 * resources, and the dashboard items among them are appended as child nodes. Each node carries its
 * parent's entry id in pid, so callers rebuild the hierarchy from the flat list. The empty-subject
 * check uses the conversation subject service supplied at construction.
 */
package com.solberix.plugin.dora.agent.service.datacenter.impl;

import com.solberix.burger.api.request.configuration.publish.ResourcePublishRequestBean;
import com.solberix.burger.api.response.configuration.publish.SubjectPublishResourceInfoBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.publish.FinePublishService;
import com.solberix.plugin.ai.base.schema.SubjectTableBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.datacenter.BIEntryBean;
import com.solberix.plugin.dora.agent.bean.datacenter.BIEntryType;
import com.solberix.plugin.dora.agent.service.datacenter.DoraResourceService;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.decision.solberix.bean.BiReportBean;
import com.fr.decision.webservice.bean.entry.EntryBean;
import com.fr.decision.webservice.v10.entry.EntryService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * FineDoraResourceService
 * <p>
 * FineBI资源服务
 */
@AutoBind
public class FineDoraResourceService implements DoraResourceService {
    /**
     * Only checkEmptySubjects uses this; the entry-tree method never touches it.
     */
    private final ConversationSubjectService conversationSubjectService;

    /**
     * Looks the subject service up in ConversationContext, so that context must already be ready
     * when this class is created.
     */
    public FineDoraResourceService() {
        this(ConversationContext.getBean(ConversationSubjectService.class));
    }

    /**
     * Lets a caller pass the subject service in directly instead of looking it up.
     */
    FineDoraResourceService(ConversationSubjectService conversationSubjectService) {
        this.conversationSubjectService = conversationSubjectService;
    }

    @Override
    public List<BIEntryBean> getBIReportEntryTree(HttpServletRequest req) throws Exception {
        try {
            // Built once from the request and reused for every publish-resource lookup in the loop
            // below.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(req);
            List<EntryBean> tree = EntryService.getInstance().getEntryTree(req);
            // A null or empty tree returns an empty list before any publish lookups are made.
            if (CollectionUtils.isEmpty(tree)) {
                return Collections.emptyList();
            }
            // 201: 主题, 3: 目录
            List<BIEntryBean> res = tree
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(entryBean -> entryBean.getEntryType() == 201 || entryBean.getEntryType() == 3)
                    .map(entryBean -> {
                        // The builder always starts with SUBJECT, and the branch below sets the
                        // final type. nodeId and entryId both hold the entry's own id, and pid
                        // holds its parent's id.
                        BIEntryBean biEntry = BIEntryBean.builder().nodeId(entryBean.getId()).nodeName(entryBean.getText()).nodeType(BIEntryType.SUBJECT.getIndex()).entryId(entryBean.getId()).pid(entryBean.getpId()).sortIndex(entryBean.getSortIndex()).build();
                        if (entryBean.getEntryType() == 201) {
                            biEntry.setNodeType(BIEntryType.SUBJECT.getIndex());
                        } else if (entryBean.getEntryType() == 3) {
                            biEntry.setNodeType(BIEntryType.DIRECTORY.getIndex());
                        }
                        return biEntry;
                    })
                    .collect(Collectors.toList());


            // One request bean is reused across the loop. Only its publish task id changes, and it
            // is set before each call.
            ResourcePublishRequestBean requestBean = new ResourcePublishRequestBean();
            List<EntryBean> biReports = tree
                    .stream()
                    .filter(entryBean -> entryBean.getEntryType() == 201)
                    .collect(Collectors.toList());
            // Only entries that are BiReportBean instances contribute dashboards; other type-201
            // entries stay in the list without children.
            for (EntryBean entry : biReports) {
                if (entry instanceof BiReportBean) {
                    requestBean.setPublishTaskId(((BiReportBean) entry).getTemplateId());
                    FinePublishService finePublishService = StableManager.getContext().getServiceBean(FinePublishService.class);
                    // 订阅主题获取看板
                    SubjectPublishResourceInfoBean subjectPublishResource =
                            finePublishService.getSubjectPublishResource(requestBean, userAuthority);
                    // A null resource info adds nothing, and the subject node stays childless.
                    if (subjectPublishResource != null) {
                        res.addAll(constructEntries((BiReportBean) entry, subjectPublishResource));
                    }
                }
            }

            return res;
        } catch (Exception e) {
            // Logs the error and rethrows it, so the caller still sees the failure and gets no
            // partial list.
            FineLoggerFactory.getLogger().error(e, e.getMessage());
            throw e;
        }
    }

    @Override
    public List<String> checkEmptySubjects(List<String> subjectIds, UserAuthority userAuthority) {
        // Null or empty input returns at once without calling the subject service.
        if (subjectIds == null || subjectIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Drops blank ids and removes duplicates while keeping first-seen order, e.g.
        // ["a","","a","b"] becomes ["a","b"].
        List<String> validSubjectIds = subjectIds.stream()
                .filter(StringUtils::isNotEmpty)
                .distinct()
                .collect(Collectors.toList());
        if (validSubjectIds.isEmpty()) {
            return Collections.emptyList();
        }
        // A subject counts as empty when its table-name list is null or empty. Null beans and
        // blank subject ids are skipped, and the output follows the order returned by the service.
        return conversationSubjectService.getSubjectTableBeanList(validSubjectIds, userAuthority)
                .stream()
                .filter(subjectTableBean -> subjectTableBean != null
                        && (subjectTableBean.getTableNamesBeanList() == null || subjectTableBean.getTableNamesBeanList().isEmpty()))
                .map(SubjectTableBean::getSubjectId)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    private List<BIEntryBean> constructEntries(BiReportBean entryBean, SubjectPublishResourceInfoBean infoBean) {
        // A new counter per call gives dashboards sortIndex 0, 1, 2 and so on in resource-list
        // order, restarting for each subject.
        AtomicInteger index = new AtomicInteger();
        if (infoBean.getResourceList() == null) {
            return Collections.emptyList();
        }
        // itemType 1: 看板
        return infoBean.getResourceList()
                .stream()
                .filter(Objects::nonNull)
                .filter(resource -> resource.getItemType() == 1)
                .map(resourceInfoBean -> {
                    // A child node uses the subject's entry id as both entryId and pid, and the
                    // resource's own id as nodeId.
                    return BIEntryBean.builder().entryId(entryBean.getId()).nodeId(resourceInfoBean.getId()).nodeName(resourceInfoBean.getName()).nodeType(BIEntryType.REPORT.getIndex()).pid(entryBean.getId()).sortIndex(index.getAndIncrement()).build();
                }).collect(Collectors.toList());
    }
}
