/*
 * In this stub every answer comes from host.SampleData, host.SavedResources and
 * host.SampleSubjectCell, and each method returns empty results unless mayRead accepts the user by
 * id or by name, so a null userAuthority gives no folders, no subjects and no tables. Only an
 * admin gets an editable sample subject. In getItemsInSubject both the sample-subject branch and
 * the run-time-subject branch can fill one response; the later branch then overwrites the name and
 * the table order and adds its tables after the sample table.
 */
package com.solberix.common.impl.service.conf;

import com.solberix.burger.api.bean.configuration.table.SimplifiedBusinessTableBean;
import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.burger.api.response.configuration.table.TableCollectionResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineSubjectService;
import host.SampleData;
import host.SampleSubjectCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Host stand-in: the BI platform's FineSubjectServiceImpl, with only the members the plug-in
 * calls. It answers from the sample data set (host.SampleData): its one subject, for a user with
 * rights to it, and the subjects the program created or copied from it (host.SavedResources); an
 * unknown subject has no items.
 */
public class FineSubjectServiceImpl implements FineSubjectService {

    @Override
    public List<SimpleFolderBean> getUserAnalysisFirstLevelFolders(UserAuthority userAuthority) {
        List<SimpleFolderBean> folders = new ArrayList<>();
        if (mayRead(userAuthority)) {
            SimpleFolderBean folder = new SimpleFolderBean();
            folder.setId(SampleData.get().getPackageId());
            folder.setFolders(new ArrayList<>());
            folders.add(folder);
        }
        return folders;
    }

    @Override
    public List<SimpleSubjectBean> getSubjectInfo(SubjectIdsRequestBean request, UserAuthority userAuthority) {
        List<SimpleSubjectBean> subjects = new ArrayList<>();
        SampleData data = SampleData.get();
        if (mayRead(userAuthority) && request != null && request.getSubjectIds() != null
                && request.getSubjectIds().contains(data.getSubjectId())) {
            SimpleSubjectBean subject = new SimpleSubjectBean();
            subject.setId(data.getSubjectId());
            subject.setName(data.getSubjectName());
            subject.setEditable(userAuthority.isAdmin());
            subject.setCustomOrder(new ArrayList<>(Collections.singletonList(data.getTableName())));
            subjects.add(subject);
        }
        for (String subjectId : request == null || request.getSubjectIds() == null || !mayRead(userAuthority) ? new ArrayList<String>() : request.getSubjectIds()) {
            SimpleSubjectBean saved = host.SavedResources.INSTANCE.subjectInfo(subjectId);
            if (saved != null) {
                subjects.add(saved);
            }
        }
        return subjects;
    }

    @Override
    public SubjectItemResponseBean getItemsInSubject(String subjectId, UserAuthority userAuthority) {
        SubjectItemResponseBean items = new SubjectItemResponseBean();
        TableCollectionResponseBean tables = new TableCollectionResponseBean();
        SampleData data = SampleData.get();
        SimpleSubjectBean saved = host.SavedResources.INSTANCE.subjectInfo(subjectId);
        if (saved != null && mayRead(userAuthority)) {
            items.setName(saved.getName());
        }
        // a copy of the sample subject holds its table
        if (data.isSubject(host.SavedResources.INSTANCE.origin(subjectId)) && mayRead(userAuthority)) {
            items.setName(saved == null ? data.getSubjectName() : saved.getName());
            SimplifiedBusinessTableBean table = new SimplifiedBusinessTableBean();
            table.setName(data.getTableName());
            table.setTransferName(data.getTableTransferName());
            table.setEngineType("sample");
            tables.getAvailableTables().add(table);
            items.setTableCustomOrder(new ArrayList<>(Collections.singletonList(data.getTableName())));
        }
        // a subject created at run time holds the tables added to it (host.SampleSubjectCell)
        List<String> added = SampleSubjectCell.INSTANCE.tables(subjectId);
        if (added != null && mayRead(userAuthority)) {
            items.setName(SampleSubjectCell.INSTANCE.name(subjectId));
            for (String tableName : added) {
                SimplifiedBusinessTableBean table = new SimplifiedBusinessTableBean();
                table.setName(tableName);
                table.setTransferName(data.getTableTransferName());
                table.setEngineType("sample");
                tables.getAvailableTables().add(table);
            }
            items.setTableCustomOrder(new ArrayList<>(added));
        }
        items.setTables(tables);
        return items;
    }

    /**
     * Whether the user has rights to the sample subject.
     */
    public static boolean mayRead(UserAuthority userAuthority) {
        return userAuthority != null && (SampleData.get().mayRead(userAuthority.getUserId())
                || SampleData.get().mayRead(userAuthority.getUserName()));
    }
}
