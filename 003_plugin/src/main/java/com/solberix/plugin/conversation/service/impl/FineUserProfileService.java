/*
 * Assembles a per-user profile for a conversation session from four stored sources: per-subject
 * chat counts, confirmed word disambiguations from monitor records, sentence-to-subject choices
 * and word disambiguations. buildSessionUserProfile drives the flow. It calls getSubjectChatCount
 * directly and runs each of the other three repository reads as a task on the shared
 * monitor-record reader pool. Each task is submitted only after the previous result has been
 * awaited, so the reads run one after another while the caller blocks. The first wait is bounded
 * by one minute and each of the others by thirty seconds.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.ai.base.monitor.record.MonitorConfirmableWordBean;
import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.ai.base.repository.SubjectUserCountRepo;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.repository.MonitorConfirmableWordRepo;
import com.solberix.plugin.conversation.repository.SubjectDisambiguationRepo;
import com.solberix.plugin.conversation.service.UserProfileService;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineUserProfileService implements UserProfileService {
	/**
	 * Repositories and the reader pool are resolved once per instance, when the service is
	 * constructed, so ConversationContext must already hold these beans at that point.
	 */
	private final SubjectUserCountRepo subjectUserCountRepo = ConversationContext.getBean(
			SubjectUserCountRepo.class);

	private final SubjectDisambiguationRepo subjectDisambiguationRepo = ConversationContext.getBean(
			SubjectDisambiguationRepo.class);

	private final MonitorConfirmableWordRepo monitorConfirmableWordRepo = ConversationContext.getBean(
			MonitorConfirmableWordRepo.class);


	private final ConversationThreadPool monitorRecordReaderThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_READER.getConversationTreadPool();

	/**
	 * Confirmed words are grouped by subject, reduced to one record per word, converted to
	 * DisambiguationBean and then filtered against the schemas. In that filter the schema lookup
	 * is evaluated before the UNK and intelligent-field checks. So a record whose subject has no
	 * entry in subjectSchemaBeanList raises a RuntimeException even when it would otherwise be
	 * kept as UNK or intelligent.
	 */
	@Override
	public ConversationSessionUserProfileBean buildSessionUserProfile(String userId,
																	  List<String> availableSubjectIds, List<SubjectSchemaBean> subjectSchemaBeanList) {
		List<SubjectUserCountBean> subjectUserCountBeans = getSubjectChatCount(userId, availableSubjectIds);

		Future<List<MonitorConfirmableWordEntity>> future = monitorRecordReaderThreadPool
				.submit(() -> monitorConfirmableWordRepo.getMonitorConfirmableWordRecordsBySubjectIdsAndUserId(availableSubjectIds, userId));
		// The confirmable-word read gets a one-minute wait, twice the bound used for the two
		// disambiguation reads below.
		List<MonitorConfirmableWordEntity> monitorConfirmableWordEntities = ConcurrentUtils.futureGetWithTimeout(future, 1, TimeUnit.MINUTES);
		// Grouping uses the subject id exactly as stored on each entity; isSameSubject is used
		// afterwards only to match these ids against the schema list.
		Map<String, List<MonitorConfirmableWordEntity>> confirmEntitiesGroupBySubjectId = monitorConfirmableWordEntities.stream().collect(Collectors.groupingBy(MonitorConfirmableWordEntity::getSubjectId));
		List<MonitorConfirmableWordEntity> distinctByWordMonitorConfirmableWordEntities = distinctByWordEntities(confirmEntitiesGroupBySubjectId);
		// 仅保留字段仍在数据集中、未识别词或智能字段的消歧记录
		List<DisambiguationBean> disambiguationBeans = distinctByWordMonitorConfirmableWordEntities.stream()
				.map(monitorConfirmableWordEntity -> MonitorConfirmableWordBean.fromEntity(monitorConfirmableWordEntity).toDisambiguationBean())
				.filter(disambiguationBean -> subjectSchemaBeanList.stream()
						.filter(subjectSchemaBean -> ConversationSubjectUtil.isSameSubject(subjectSchemaBean.getSubjectId(), disambiguationBean.getSubjectId()))
						.findFirst()
						.orElseThrow(() -> new RuntimeException("[FineUserProfileService]subjectId not found when buildSessionUserProfile"))
						.findTableByFieldName(disambiguationBean.getFieldName()).isPresent()
						|| disambiguationBean.getWordType() == WordType.UNK
						|| StringUtils.equals(disambiguationBean.getFieldName(), "__INTELLIGENT__"))
				.collect(Collectors.toList());

		// Keyed by sentence text, so when two records share a sentence, the one later in the
		// repository result decides the subject.
		Map<String, String> disambiguatedQuery2SubjectMap = new HashMap<>();
		Future<List<SubjectSentenceDisambiguationBean>> sentenceDisambiguationFuture = monitorRecordReaderThreadPool
				.submit(() -> subjectDisambiguationRepo.findSentenceDisambiguationByUserIdAndSubjectIds(userId, availableSubjectIds));
		List<SubjectSentenceDisambiguationBean> sentenceDisambiguationByUserId = ConcurrentUtils
				.futureGetWithTimeout(sentenceDisambiguationFuture, 30, TimeUnit.SECONDS);
		for (SubjectSentenceDisambiguationBean subjectSentenceDisambiguationBean : sentenceDisambiguationByUserId) {
			disambiguatedQuery2SubjectMap.put(subjectSentenceDisambiguationBean.getSentence(), subjectSentenceDisambiguationBean.getSubjectId());
		}

		// Submitted only after the sentence read has returned, so the two disambiguation reads
		// never overlap on the pool.
		Future<List<SubjectWordDisambiguationBean>> wordDisambiguationFuture = monitorRecordReaderThreadPool
				.submit(() -> subjectDisambiguationRepo.findWordDisambiguationByUserIdAndSubjectIds(userId, availableSubjectIds));

		List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans = ConcurrentUtils.futureGetWithTimeout(wordDisambiguationFuture, 30, TimeUnit.SECONDS);

		return new ConversationSessionUserProfileBean(userId, subjectUserCountBeans, disambiguatedQuery2SubjectMap
				, subjectWordDisambiguationBeans, disambiguationBeans);
	}

	/**
	 * Returns the word disambiguations for the given subjects through the reader pool, waiting up
	 * to thirty seconds. An empty subject list returns an empty list without touching the
	 * repository, and an empty result is also returned as an empty list.
	 */
	@Override
	public List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans(String userId, List<String> subjectIds) {
		if (CollectionUtils.isEmpty(subjectIds)) {
			return Collections.emptyList();
		}

		Future<List<SubjectWordDisambiguationBean>> future = monitorRecordReaderThreadPool
				.submit(() -> subjectDisambiguationRepo.findWordDisambiguationByUserIdAndSubjectIds(userId, subjectIds));

		List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans = ConcurrentUtils.futureGetWithTimeout(future, 30, TimeUnit.SECONDS);
		if (CollectionUtils.isEmpty(subjectWordDisambiguationBeans)) {
			return Collections.emptyList();
		}

		return subjectWordDisambiguationBeans;
	}

	/**
	 * Fills gaps so the result has a count for every requested subject: ids missing from the
	 * repository result get a new bean with count 0. For example, with available ids [A, B, C] and
	 * a stored row only for A with count 5, the result is [A:5, B:0, C:0]. Stored rows come first
	 * and the added zeros follow in request order. Matching checks only the stored rows, so an id
	 * listed twice and absent from storage yields two zero-count beans.
	 */
	@Override
	public List<SubjectUserCountBean> getSubjectChatCount(String userId, List<String> availableSubjectIds) {
		List<SubjectUserCountBean> subjectUserCountBeans = subjectUserCountRepo
				.findByUserIdAnSubjectIds(userId, availableSubjectIds);
		List<SubjectUserCountBean> newCountBeans = new ArrayList<>();
		for (String availableSubjectId : availableSubjectIds) {
			if (subjectUserCountBeans.stream()
					.noneMatch(c -> StringUtils.equals(availableSubjectId, c.getSubjectId()))) {
				SubjectUserCountBean countBean = new SubjectUserCountBean();
				countBean.setSubjectId(availableSubjectId);
				countBean.setUserId(userId);
				countBean.setCount(0L);
				newCountBeans.add(countBean);
			}
		}

		// The zero-count beans are appended to the list the repository returned, and that same
		// list is handed back to the caller.
		subjectUserCountBeans.addAll(newCountBeans);

		return subjectUserCountBeans;
	}


	/**
	 * Deduplication is per subject only, so the same word under two subjects survives once for
	 * each subject. The result order follows HashMap iteration rather than the input order.
	 */
	@NotNull
	private static List<MonitorConfirmableWordEntity> distinctByWordEntities(
			Map<String, List<MonitorConfirmableWordEntity>> confirmEntitiesGroupBySubjectId) {
		List<MonitorConfirmableWordEntity> distinctByWordMonitorConfirmableWordEntities = new ArrayList<>();
		for (Map.Entry<String, List<MonitorConfirmableWordEntity>> entry : confirmEntitiesGroupBySubjectId.entrySet()) {
			List<MonitorConfirmableWordEntity> confirmableWordEntities = entry.getValue();
			// 按 word 去重，后出现的记录覆盖先出现的
			Map<String, MonitorConfirmableWordEntity> wordEntityMap = new HashMap<>();
			for (MonitorConfirmableWordEntity confirmableWordEntity : confirmableWordEntities) {
				wordEntityMap.put(confirmableWordEntity.getWord(), confirmableWordEntity);
			}
			distinctByWordMonitorConfirmableWordEntities.addAll(wordEntityMap.values());
		}
		return distinctByWordMonitorConfirmableWordEntities;
	}
}
