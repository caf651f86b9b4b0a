/*
 * Turns streamed asset-retrieval stage updates into text kept in an IM reply buffer, keyed by name
 * in the buffer's message-content map. appendToResponseBufferContent is called once per stage
 * update. Thinking text from SEARCH, MATCH and SCORE accumulates under "search", "match" and
 * "score". A RENDER update for a chart adds a localized notice under "render", plus a bold-titled
 * block with a dashboard link per retrieved asset under "description". appendToResponseBufferError
 * fills "error" with either a numbered list of similar candidates or plain error text. Builders
 * are extended across calls, so every update of one reply must use the same buffer.
 */
package com.solberix.plugin.chat.dashboard.im.helper;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.ai.base.dto.im.IMMessageResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseData;
import com.solberix.plugin.ai.base.dto.reponse.SimilarResultDTO;
import com.solberix.plugin.ai.base.dto.reponse.StageResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.data.RetrievalDataResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.data.RetrievalTextResponseDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalPubDashboardResultDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalResultDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.i18n.utils.I18nTemplateUtil;
import com.solberix.plugin.copilot.CopilotUtils;
import com.fr.stable.StringUtils;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IMAssetRetrievalResponseHelper {

	/**
	 * Each appender checks the stage itself, and one update carries one stage, so at most one of
	 * the four writes anything.
	 */
	public static void appendToResponseBufferContent(StageResponseDTO stageResponseDTO, IMMessageResponseDTO responseBuffer, String uriPrefix, String lineFeed, Locale language) {
		//记录SEARCH/MATCH/SCORE过程线程输出内容
		appendThinkingIfPresent("search", "SEARCH", stageResponseDTO, responseBuffer);
		appendThinkingIfPresent("match", "MATCH", stageResponseDTO, responseBuffer);
		appendThinkingIfPresent("score", "SCORE", stageResponseDTO, responseBuffer);
		appendRenderContentIfPresent(stageResponseDTO, responseBuffer, uriPrefix, lineFeed, language);
	}

	private static void appendThinkingIfPresent(String key, String targetStage, StageResponseDTO stageResponseDTO, IMMessageResponseDTO responseBuffer) {
		String stage = stageResponseDTO.getStage();
		// Updates without a thinking object are skipped; otherwise its content is appended as is.
		if (StringUtils.equals(stage, targetStage) && stageResponseDTO.getThinking() != null) {
			String appendData = stageResponseDTO.getThinking().getContent();
			// getOrDefault does not store the new builder, so the put below is what registers it
			// on the first append; later updates reuse and extend that same builder.
			StringBuilder existStringBuilder = responseBuffer.getMessageContents().getOrDefault(key, new StringBuilder());
			existStringBuilder.append(appendData);
			responseBuffer.getMessageContents().put(key, existStringBuilder);
		}
	}

	private static void appendRenderContentIfPresent(StageResponseDTO stageResponseDTO, IMMessageResponseDTO responseBuffer, String uriPrefix, String lineFeed, Locale language) {
		String stage = stageResponseDTO.getStage();
		// Only a RENDER update still in PROCESSING status whose data is a chart result is handled,
		// and the localized notice is appended once per such update.
		if (StringUtils.equals(stage, "RENDER") && stageResponseDTO.getStatus() == TaskStatus.PROCESSING &&
				stageResponseDTO.getData().getType() == RetrievalResponseDTO.Type.CHART) {
			StringBuilder existStringBuilder = responseBuffer.getMessageContents().getOrDefault("render", new StringBuilder());
			existStringBuilder.append(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language,
                    "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Render_Thinking"));
			responseBuffer.getMessageContents().put("render", existStringBuilder);
			Object content = ((RetrievalDataResponseDTO) stageResponseDTO.getData().getData()).getContent();
			// The content is written out and parsed back through CopilotUtils to turn the generic
			// object into typed RetrievalResultDTO entries.
			List<RetrievalResultDTO> results = CopilotUtils.parse(CopilotUtils.write(content), new TypeReference<List<RetrievalResultDTO>>() {});
			StringBuilder existDescriptionStringBuilder = responseBuffer.getMessageContents().getOrDefault("description", new StringBuilder());
			// Each asset adds its bold display name, lineFeed, its description, a markdown link
			// line from buildDashboardURI, then the five-character separator \n---\n.
			for (RetrievalResultDTO result : results) {
				existDescriptionStringBuilder.append("**").append(result.getDisplayName()).append("**")
						.append(lineFeed)
						.append(result.getDescription())
						.append(buildDashboardURI(result, uriPrefix, language))
						.append("\n---\n");
			}
			// 去掉最后一个分隔符
			if (!results.isEmpty()) {
				// Removes exactly five characters, the length of the \n---\n after the last asset,
				// so a 40-character builder ending in it shrinks to 35; skipped when there are no
				// results so earlier description text is not cut.
				existDescriptionStringBuilder.delete(existDescriptionStringBuilder.length() - 5, existDescriptionStringBuilder.length());
			}
			responseBuffer.getMessageContents().put("description", existDescriptionStringBuilder);
		}
	}

	private static String buildDashboardURI(RetrievalResultDTO retrievalResultDTO, String uriPrefix, Locale language) {
		StringBuilder filters = new StringBuilder();
		if (retrievalResultDTO.getType() == RetrievalResultDTO.Type.PUBLISH_DASHBOARD) {
			// Only published dashboards carry conditions. Each condition becomes an "&key=value"
			// pair, and the value is URL-encoded from its toString (empty when null).
			Map<String, Object> conditions = ((RetrievalPubDashboardResultDTO) retrievalResultDTO).getConditions();
			if (conditions != null && !conditions.isEmpty()) {
				for (Map.Entry<String, Object> entry : conditions.entrySet()) {
					filters.append("&")
							.append(entry.getKey())
							.append("=")
							.append(encodeFilterValue(entry.getValue()));
				}
			}
		}
		// With no conditions, or for any other result type, the target ends at the entry id.
		String finalURI = uriPrefix + "#/directory?activeTab=" + retrievalResultDTO.getEntryId() + filters;
		return "[" + ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language,
                "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Show_URL") + "](" + finalURI + ")\n";
	}

	private static String encodeFilterValue(Object value) {
		if (value == null) {
			return "";
		}
		try {
			// URLEncoder uses form encoding, which turns spaces into +. Swapping + for %20 gives a
			// path-style space, and a literal + is already %2B, so "a b+c" becomes "a%20b%2Bc".
			return URLEncoder.encode(value.toString(), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to run; it is
			// wrapped only because the exception is checked.
			throw new IllegalStateException(e);
		}
	}

	public static void appendToResponseBufferError(StageResponseDTO stageResponseDTO, IMMessageResponseDTO responseBuffer, String lineFeed, Locale language) {
		String stage = stageResponseDTO.getStage();
		RetrievalResponseData responseData = stageResponseDTO.getData().getData();
		// A MATCH update carrying structured data means no exact asset matched. Its content is
		// parsed as similar candidates and listed under a not-found header, ending with a
		// localized re-ask prompt, and the new builder replaces any earlier "error" entry.
		if (isFailWithSimilar(stage, responseData)) {
			Object content = ((RetrievalDataResponseDTO) responseData).getContent();
			List<SimilarResultDTO> similarResults = CopilotUtils.parse(CopilotUtils.write(content), new TypeReference<List<SimilarResultDTO>>() {});
			StringBuilder description = new StringBuilder();
			description.append(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language,
                    "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Asset_Not_Found")).append(lineFeed);
			// The index is zero-based; buildSimilarOptionDescription prints it as i + 1.
			for (int i = 0; i < similarResults.size(); i++) {
				buildSimilarOptionDescription(description, similarResults.get(i), i, lineFeed, language);
			}
			description.append(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language,
                    "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Asset_Re_Ask"));
			responseBuffer.getMessageContents().put("error", description);
		}
		//处理任务出错 / 大模型未找到相应资产类型
		if (responseData instanceof RetrievalTextResponseDTO) {
			String content = ((RetrievalTextResponseDTO) responseData).getContent();
			responseBuffer.getMessageContents().put("error", new StringBuilder(content));
		}
	}

	/**
	 * 资产匹配失败时需返回用户询问资产选择的文本，兼容SDK返回资产的数据格式
	 * @param stage 任务阶段StageTypeFlags
	 * @param responseData 需判定的数据结构
	 * @return 未找到资产，资产相似返回给用户选择/再次询问
	 */
	private static boolean isFailWithSimilar(String stage, RetrievalResponseData responseData) {
		return StringUtils.equals(stage, "MATCH") && responseData instanceof RetrievalDataResponseDTO;
	}

	/**
	 * Fills the localized template with the term and the candidate's fields, each field bold and
	 * joined by the localized comma. Example: index 0, term sales and fields amount and revenue
	 * give "1." plus the template rendered with sales and "**amount**<comma>**revenue**", then
	 * lineFeed.
	 */
	private static void buildSimilarOptionDescription(StringBuilder description, SimilarResultDTO similarResult , int index, String lineFeed, Locale language) {
		StringBuilder singleSimilarOption = new StringBuilder();
		for (int i = 0; i < similarResult.getSimilarItems().size(); i++) {
			singleSimilarOption.append("**")
					.append(similarResult.getSimilarItems().get(i).getField())
					.append("**");
			// The comma follows every field except the last, so a single field gets no separator.
			if (i != similarResult.getSimilarItems().size() - 1) {
				singleSimilarOption.append(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language,
                        "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Similar_Result_Comma"));
			}
		}
		description.append(index + 1).append(".")
				.append(I18nTemplateUtil.render(ProviderFactory.INSTANCE.getInternationalProvider()
                                .getLocalText(language, "Fine-Plugin-ChatBI_IM_Asset_Retrieval_Similar_Result"),
						similarResult.getTerm(), singleSimilarOption.toString()))
				.append(lineFeed);
	}

}
