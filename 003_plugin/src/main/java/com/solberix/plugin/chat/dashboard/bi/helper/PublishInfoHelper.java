/*
 * Reads published BI entries from the platform's authority store and turns each into a
 * BIPublishInfoBean. An entry qualifies only when its expand type equals BI_PUBLISH_TYPE and it
 * carries a BiReportExpandRecord. That record's template id is the key for fetching the subject
 * publish record, whose items are sorted into report, doc and widget id lists, and the names of
 * the entry's ancestors give the path. The single-entry lookup turns every error into an empty
 * Optional, while the batch lookup fetches all publish records in one call and drops entries that
 * fail or have no record.
 */
package com.solberix.plugin.chat.dashboard.bi.helper;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.structure.subject.SubjectPublishRecordInfo;
import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.utils.CollectionUtils;
import com.fr.decision.authority.AuthorityContext;
import com.fr.decision.authority.base.constant.type.authority.ViewAuthorityType;
import com.fr.decision.authority.data.Authority;
import com.fr.decision.solberix.data.BiReportExpandRecord;
import com.fr.log.FineLoggerFactory;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;
import com.fr.stable.db.data.BaseDataRecord;
import com.fr.stable.query.QueryFactory;
import com.fr.stable.query.restriction.RestrictionFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PublishInfoHelper {
    /**
     * Expand type that marks an entry as a published BI entry; both the single and the batch
     * lookups compare against it.
     */
    public static final int BI_PUBLISH_TYPE = 201;
    public static final int PACKAGE_TYPE = 3;

    public static Optional<BIPublishInfoBean> getPublishSubjectInfo(String entryId) {
        try{
            Authority entry = (Authority) PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider().getAuthorityController().getById(entryId);
            // An unknown id, a different expand type or a missing expand record all end in an
            // empty Optional rather than an error.
            if(entry == null){
                return Optional.empty();
            }
            if(entry.getExpandType() != BI_PUBLISH_TYPE || entry.getExpandDataRecord(BiReportExpandRecord.class) == null){
                return Optional.empty();
            }
            // The template id from the expand record serves as the publish task id, and it is the
            // key for both the fetch and the lookup of its result.
            String publishTaskId = ((BiReportExpandRecord) entry.getExpandDataRecord(BiReportExpandRecord.class)).getTemplateId();
            Map<String, SubjectPublishRecordInfo> publishRecordInfoMap = CommonConfBOManager.getBundle().subjectPublish().fromId(Collections.singletonList(publishTaskId));
            List<String> pathList = getPathList(entry);
            return getBiPublishInfoBean(entry, publishRecordInfoMap.get(publishTaskId), pathList);
        }catch (Exception e){
            FineLoggerFactory.getLogger().error(e, "[PublishInfoService] get publish subject info error.");
            return Optional.empty();
        }
    }

    // Display names of the ancestor entries, nearest parent first, stopping at the decision root.
    @NotNull
    private static List<String> getPathList(Authority entry) throws Exception {
        // Example: for an entry whose parent is B, whose parent is A, and whose next parent id
        // contains "decision", the result is [B's name, A's name]. An empty parent id or a parent
        // that getById cannot find also ends the walk. Each level costs one getById call.
        List<String> pathList = new ArrayList<>();
        String parentId = entry.getParentId();
        if (StringUtils.isNotEmpty(parentId) && !parentId.contains("decision")) {
            Authority authority = (Authority) PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider().getAuthorityController().getById(parentId);
            if(authority != null){
                pathList.add(authority.getDisplayName());
                pathList.addAll(getPathList(authority));
            }
        }
        return pathList;
    }

    @NotNull
    private static Optional<BIPublishInfoBean> getBiPublishInfoBean(Authority entry, SubjectPublishRecordInfo publishRecordInfo, List<String> pathList) {
        // With no publish record for the task id there is no bean, and the batch method then drops
        // the entry.
        if(publishRecordInfo == null){
            return Optional.empty();
        }
        List<String> publishReportIds = new ArrayList<>();
        List<String> publishDocIds = new ArrayList<>();
        List<String> publishWidgetIds = new ArrayList<>();
        // Item type 4 goes to the report list, 6 to the doc list and 5 to the widget list. Items
        // of any other type are ignored, and each list keeps the items' order.
        publishRecordInfo.getItems().forEach(item -> {
            switch (item.getItemType()) {
                case 4:
                    publishReportIds.add(item.getItemId());
                    break;
                case 6:
                    publishDocIds.add(item.getItemId());
                    break;
                case 5:
                    publishWidgetIds.add(item.getItemId());
                    break;
                default:
                    break;
            }
        });
        // The bean takes the entry's own id and display name, but its subject id comes from the
        // publish record.
        return Optional.of(new BIPublishInfoBean(entry.getId(), publishRecordInfo.getSubjectId(), entry.getDisplayName(), publishReportIds, publishDocIds, publishWidgetIds, pathList));
    }

    public static Set<String> filterAuthEntryIds(Set<String> entryIds, UserAuthority userAuthority) {

        // Admins get the input set itself back; other users get a new set holding only the ids
        // they have view authority on.
        if(userAuthority.isAdmin()){
            return entryIds;
        }else {
            return entryIds.stream().filter(i -> {
                try {
                    // A failed authority check is logged and counts as denied, so one bad id
                    // removes only that id.
                    return AuthorityContext.getInstance().getAuthorityController().doesUserHaveAuthority(userAuthority.getUserId(), i, ViewAuthorityType.TYPE);
                } catch (Exception e){
                    FineLoggerFactory.getLogger().error(e, "get user entry auth fail.");
                    return false;
                }
            }).collect(Collectors.toSet());
        }
    }

    /**
     * Declares Exception, so a failed query reaches the caller, unlike getEntryNodeMap; ids with
     * no matching entry simply do not appear in the result.
     */
    public static Map<String, BIPublishInfoBean> getPublishSubjectInfos(Set<String> entryIds) throws Exception {
        List<Authority> entries = PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider().getAuthorityController().find(QueryFactory.create().addRestriction(RestrictionFactory.in("id", entryIds)));
        Map<String, Authority> entryMap = entries.stream().collect(CollectionUtils.toMap(BaseDataRecord::getId, Function.identity()));
        return getPublishSubjectInfos(entryMap);
    }

    public static Map<String, BIPublishInfoBean> getPublishSubjectInfos(Map<String, Authority> entryMap) {
        // Only qualifying entries get a task id here; the rest have no task id in the later
        // lookup, so they never produce a bean.
        Map<String, String> entryToPublishTaskId = entryMap.values().stream().
                filter(entry -> entry.getExpandType() == BI_PUBLISH_TYPE && entry.getExpandDataRecord(BiReportExpandRecord.class) != null)
                .collect(CollectionUtils.toMap(BaseDataRecord::getId,
                        e -> ((BiReportExpandRecord) e.getExpandDataRecord(BiReportExpandRecord.class)).getTemplateId()));
        // One fetch covers every task id, instead of one call per entry.
        Map<String, SubjectPublishRecordInfo> publishRecordInfoMap = CommonConfBOManager.getBundle().subjectPublish().fromId(entryToPublishTaskId.values());
        // Entries map to null on failure or when no record is found, and those nulls are removed
        // before Collectors.toMap, which rejects null values.
        return entryMap.entrySet().stream().map(e -> {
            Authority entry = e.getValue();
            try {
                // If building one entry's path fails, the error is logged and only that entry is
                // dropped.
                return new AbstractMap.SimpleEntry<>(e.getKey(), getBiPublishInfoBean(entry, publishRecordInfoMap.get(entryToPublishTaskId.get(e.getKey())), getPathList(entry)).orElse(null));
            }catch (Exception ex){
                FineLoggerFactory.getLogger().error(ex, "[PublishInfoService] get publish subject info error, entry id: " + e.getKey());
                return new AbstractMap.SimpleEntry<>(e.getKey(), (BIPublishInfoBean) null);
            }
        }).filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Checks the expand type only; a package entry never passes the BI_PUBLISH_TYPE check above,
     * because the two constants differ.
     */
    public static boolean isPackage(Authority entry) {
        return entry.getExpandType() == PACKAGE_TYPE;
    }

    /**
     * Runs the same id query as getPublishSubjectInfos(Set) but wraps any checked failure in a
     * RuntimeException, so callers need no throws clause.
     */
    public static Map<String, Authority> getEntryNodeMap(Set<String> publishBIEntryIds) {
        try {
            List<Authority> authorities = PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider().getAuthorityController().find(QueryFactory.create().addRestriction(RestrictionFactory.in("id", publishBIEntryIds)));
            return authorities.stream().collect(CollectionUtils.toMap(BaseDataRecord::getId, Function.identity()));
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
}
