/*
 * Streams dashboard-chat generation from a remote AI service to a client over server-sent events.
 * Each of the three public operations fills a private request bean, serializes it to JSON and
 * posts it to a path under a base URL chosen by the default conversation language. The HTTP call
 * runs on the shared copilot thread pool, and each streamed response is handed to
 * StreamConnectorUtils.emitWithoutCompletion together with the caller's SseEmitter and its line
 * and error handlers. The calling thread waits on the resulting Future with a ten-minute limit.
 */
package com.solberix.plugin.chat.dashboard.connector;

import com.solberix.plugin.ai.base.connector.utils.StreamConnectorUtils;
import com.solberix.plugin.chat.dashboard.bean.ReportUserInputBean;
import com.solberix.plugin.chat.dashboard.connector.transcript.ChartWidgetTranscript;
import com.solberix.plugin.chat.dashboard.connector.transcript.DashboardTranscript;
import com.solberix.plugin.conversation.connector.bean.LLMConfigBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.copilot.config.FineAIConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.web.client.RequestCallback;
import com.fr.third.springframework.web.client.RestTemplate;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.Data;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

@AutoBind
public class FineChatDashboardStreamConnector implements ChatDashboardStreamConnector {
	/**
	 * Built once per connector and reused by all three operations and every concurrent call on
	 * this instance.
	 */
	private final RestTemplate restTemplate = StreamConnectorUtils.createSseRestTemplate();
	private final FineAIConfig fineAIConfig = FineAIConfigImpl.getInstance();
	/**
	 * Pool shared with other copilot conversation work; each stream holds one of its workers while
	 * the response is being read.
	 */
	private final ConversationThreadPool threadPool = ConversationThreadPoolManager.COPILOT.getConversationTreadPool();

	@Override
	public void generateReportOutline(DashboardTranscript dashboardTranscript, SseEmitter sseEmitter,
									  CopilotLLMConfigBean copilotLLMConfigBean, ReportUserInputBean userInputBean,
									  Function<String, Object> processLine, Function<Exception, String> processError) {
		// Headers are built on the caller's thread before the callback exists, so the callback
		// only copies them onto the request.
		HttpHeaders headers = StreamConnectorUtils.buildHeaders();

		ReportOutlineRequest reportOutlineRequest = new ReportOutlineRequest();
		reportOutlineRequest.setDashboardTranscript(dashboardTranscript);
		// The copilot config is wrapped in LLMConfigBean, the type the request beans carry.
		reportOutlineRequest.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
		reportOutlineRequest.setUserInput(userInputBean);


		// Serialization happens before anything is submitted, so a failure here is thrown to the
		// caller and no request is sent.
		String bodyJson = ConversationMapper.write(reportOutlineRequest);
		// Resolved on every call, so the next request picks up any change to the configured URL or
		// default language.
		final String baseUrl = getFineAIUrl();
		// Runs when RestTemplate opens the request: the headers are added first, then the JSON
		// body is written as UTF-8 bytes.
		RequestCallback requestCallback = request -> {
			request.getHeaders().putAll(headers);
			request.getBody().write(bodyJson.getBytes(StandardCharsets.UTF_8));
		};

		// Taken before submission, so the time passed to the emitting helper includes any wait for
		// a free pool worker.
		long start = System.currentTimeMillis();
		// The response extractor returns null, so the Future's value carries no data; its role is
		// to let the caller wait for the stream to end.
		Future<Object> generateOutline = threadPool.submit(() -> restTemplate.execute(baseUrl + "/chat/dashboard/generate/outline", HttpMethod.POST, requestCallback, response -> {
            StreamConnectorUtils.emitWithoutCompletion(sseEmitter, response, start, processLine, processError);
            return null;
		}));
		// Holds this thread until the stream finishes or ten minutes have elapsed.
		ConcurrentUtils.futureGetWithTimeout(generateOutline, 10, TimeUnit.MINUTES);
	}

	@Override
	public void generateDashboardReport(DashboardTranscript dashboardTranscript, SseEmitter sseEmitter,
										CopilotLLMConfigBean copilotLLMConfigBean, ReportUserInputBean userInputBean,
										String outline, Function<String, Object> processLine, Function<Exception, String> processError) {
		HttpHeaders headers = StreamConnectorUtils.buildHeaders();

		ReportRequest reportRequest = new ReportRequest();
		reportRequest.setDashboardTranscript(dashboardTranscript);
		reportRequest.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
		reportRequest.setUserInput(userInputBean);
		// Unlike the outline request, this one also carries the outline text the remote service
		// should build the report from.
		reportRequest.setOutline(outline);

		String bodyJson = ConversationMapper.write(reportRequest);
		final String baseUrl = getFineAIUrl();
		RequestCallback requestCallback = request -> {
			request.getHeaders().putAll(headers);
			request.getBody().write(bodyJson.getBytes(StandardCharsets.UTF_8));
		};
		long start = System.currentTimeMillis();
		Future<Object> generateReport = threadPool.submit(() -> restTemplate.execute(baseUrl + "/chat/dashboard/generate/report", HttpMethod.POST, requestCallback, response -> {
            StreamConnectorUtils.emitWithoutCompletion(sseEmitter, response, start, processLine, processError);
            return null;
		}));
		ConcurrentUtils.futureGetWithTimeout(generateReport, 10, TimeUnit.MINUTES);
	}

	/**
	 * The language tag becomes a Locale, for example "zh-CN" gives Locale zh_CN, which the AI
	 * config uses to select the base URL.
	 */
	private String getFineAIUrl() {
		return fineAIConfig.getFineAIUrl(Locale.forLanguageTag(ConversationLanguageConfig.getInstance().getDefaultLanguage()));
	}

	@Override
	public void generateWidgetTranscribed(List<ChartWidgetTranscript> chartWidgetInfos, SseEmitter sseEmitter,
										  CopilotLLMConfigBean copilotLLMConfigBean, Function<String, Object> processLine,
										  Function<Exception, String> processError) {
		HttpHeaders headers = StreamConnectorUtils.buildHeaders();

		// The transcription request has no user input or outline, only the widget list and the LLM
		// settings.
		WidgetTranscribedRequest widgetTranscribedRequest = new WidgetTranscribedRequest();
		widgetTranscribedRequest.setChartWidgetInfos(chartWidgetInfos);
		widgetTranscribedRequest.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));


		String bodyJson = ConversationMapper.write(widgetTranscribedRequest);
		final String baseUrl = getFineAIUrl();
		RequestCallback requestCallback = request -> {
			request.getHeaders().putAll(headers);
			request.getBody().write(bodyJson.getBytes(StandardCharsets.UTF_8));
		};
		long start = System.currentTimeMillis();
		Future<Object> generateTranscribed = threadPool.submit(() -> restTemplate.execute(baseUrl + "/chat/dashboard/transcribe", HttpMethod.POST, requestCallback, response -> {
            StreamConnectorUtils.emitWithoutCompletion(sseEmitter, response, start, processLine, processError);
            return null;
		}));
		ConcurrentUtils.futureGetWithTimeout(generateTranscribed, 10, TimeUnit.MINUTES);
	}

	@Data
	private static class ReportOutlineRequest {
		private DashboardTranscript dashboardTranscript;

		private ReportUserInputBean userInput;

		private LLMConfigBean llmConfig;
	}

	@Data
	private static class ReportRequest {
		private DashboardTranscript dashboardTranscript;

		private String outline;

		private ReportUserInputBean userInput;

		private LLMConfigBean llmConfig;
	}

	@Data
	private static class WidgetTranscribedRequest {
		private List<ChartWidgetTranscript> chartWidgetInfos;

		private LLMConfigBean llmConfig;
	}
}
