/*
 * Declares lookups of monitor confirmable-word entities by query id. Disambiguation, missing-word
 * and combined confirmable-word records each have one overload for a single id and one for a set
 * of ids. A last method updates the confirm fields of one query from a list of disambiguation
 * beans.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;

import java.util.List;
import java.util.Set;

public interface MonitorConfirmableWordRepo {

    List<MonitorConfirmableWordEntity> getMonitorDisambiguationRecords(String queryId);

    List<MonitorConfirmableWordEntity> getMonitorMissingWordRecords(String queryId);

    List<MonitorConfirmableWordEntity> getMonitorDisambiguationRecords(Set<String> queryIds);

    List<MonitorConfirmableWordEntity> getMonitorMissingWordRecords(Set<String> queryIds);

    List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecords(String queryId);

    List<MonitorConfirmableWordEntity> getMonitorConfirmableWordRecords(Set<String> queryId);

    void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeans);
}
