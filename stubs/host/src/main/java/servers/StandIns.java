package servers;

import com.fr.decision.ExtraDecisionClassManager;
import host.HostStart;

import java.lang.reflect.Proxy;

/**
 * Start of the program with its outside servers stood in: starts every stand-in server of this
 * package on a fixed port of this machine (each from a system property, with a default), points the
 * program's own settings at them where the program reads those from system properties, prints each
 * address, then starts the host (host.HostStart) with the same arguments.
 * <ul>
 * <li>servers.llm.port (18081): LlmServer, the OpenAI-compatible LLM endpoint: an LLM config's base
 * URL is set to the printed address; the benchmark's LLM calls read FINE_BENCHMARK_LLM_URL.</li>
 * <li>servers.ai.port (18082): AiServer, the question-parsing AI server of the connectors, reached
 * through ConnectorConfig's host and port, whose defaults come from FINE_DORA_AI_HOST and
 * FINE_DORA_AI_PORT (DefaultAIAddressProvider).</li>
 * <li>servers.agent.port (18083): AgentCoreServer, the agent core server and FineAI tasks, reached
 * through FineAIConfig's URL, whose default comes from FINE_DORA_AI_URL.</li>
 * <li>servers.es.port (9200): ElasticsearchServer, the dashboard search index, reached through
 * ESAddressConfig (ESHostName, ESPort), which the start sets to localhost and this port.</li>
 * <li>servers.im.port (18085): ImServer, the IM platforms, reached through the IM base URLs of an
 * ImPlatformBaseUrlProvider and the robots' webhook addresses.</li>
 * <li>servers.report.port (18086): ReportServer, the report server, reached through the FR
 * connection's base URL.</li>
 * <li>servers.voice.port (18087): VoiceServer, the voice-to-text service, reached through the ChatBI
 * voice config's URL (POST /ai/config/voice).</li>
 * <li>servers.agents.port (18088): AgentApiServer, the outside agents' chat API, reached through the
 * API URL of an agent of the ChatBI agent config (POST /ai/config/agent).</li>
 * <li>servers.passport.port (18089): PassportServer, the passport (SSO) sign-in server, reached
 * through passport.sso.url, which the passport workspace resolver reads.</li>
 * <li>servers.engines.port (18090): EngineServer, the know-how and online engines of the agent plan's
 * steps, reached through FINE_KNOW_HOW_URL and FINE_COZE_URL.</li>
 * </ul>
 * A property that is already set is left as it is.
 */
public final class StandIns {

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        LlmServer llm = new LlmServer(Integer.getInteger("servers.llm.port", 18081));
        AiServer ai = new AiServer(Integer.getInteger("servers.ai.port", 18082));
        AgentCoreServer agent = new AgentCoreServer(Integer.getInteger("servers.agent.port", 18083));
        llm.start();
        ai.start();
        agent.start();
        setDefault("FINE_DORA_AI_HOST", "http://localhost");
        setDefault("FINE_DORA_AI_PORT", String.valueOf(ai.port()));
        setDefault("FINE_DORA_AI_URL", "http://localhost:" + agent.port() + "/v1");
        setDefault("FINE_BENCHMARK_LLM_URL", "http://localhost:" + llm.port() + "/v1");
        System.out.println("LLM stand-in (base URL of an LLM config): http://localhost:" + llm.port() + "/v1");
        System.out.println("AI server stand-in: " + System.getProperty("FINE_DORA_AI_HOST") + ":"
                + System.getProperty("FINE_DORA_AI_PORT") + "/api/v1");
        System.out.println("Agent core stand-in: " + System.getProperty("FINE_DORA_AI_URL"));
        // Elasticsearch is reached through ESAddressConfig, set below to this port; the IM
        // platforms and the report server through the addresses printed here (an
        // ImPlatformBaseUrlProvider, the robots' webhooks, the FR connection's base URL).
        ElasticsearchServer es = new ElasticsearchServer(Integer.getInteger("servers.es.port", 9200));
        ImServer im = new ImServer(Integer.getInteger("servers.im.port", 18085));
        ReportServer report = new ReportServer(Integer.getInteger("servers.report.port", 18086));
        PassportServer passport = new PassportServer(Integer.getInteger("servers.passport.port", 18089));
        es.start();
        im.start();
        report.start();
        VoiceServer voice = new VoiceServer(Integer.getInteger("servers.voice.port", 18087));
        AgentApiServer agents = new AgentApiServer(Integer.getInteger("servers.agents.port", 18088));
        voice.start();
        agents.start();
        passport.start();
        setDefault("passport.sso.url", "http://localhost:" + passport.port());
        EngineServer engines = new EngineServer(Integer.getInteger("servers.engines.port", 18090));
        engines.start();
        setDefault("FINE_KNOW_HOW_URL", "http://localhost:" + engines.port() + "/know-how/search");
        setDefault("FINE_COZE_URL", "http://localhost:" + engines.port() + "/online/search");
        System.out.println("Elasticsearch stand-in (ESAddressConfig ESHostName/ESPort): localhost:" + es.port());
        System.out.println("IM platforms stand-in (IM base URLs, webhooks; messages at /stand-in/messages): http://localhost:"
                + im.port());
        System.out.println("Report server stand-in (FR connection base URL): http://localhost:" + report.port());
        System.out.println("Voice service stand-in (voice config URL): http://localhost:" + voice.port() + "/voice/text");
        System.out.println("Agent API stand-in (a coze agent's API URL): http://localhost:" + agents.port() + "/v3/chat");
        System.out.println("Passport sign-in stand-in (passport.sso.url): " + System.getProperty("passport.sso.url"));
        System.out.println("Know-how and online engines stand-in: " + System.getProperty("FINE_KNOW_HOW_URL") + ", "
                + System.getProperty("FINE_COZE_URL"));
        registerImBaseUrls("http://localhost:" + im.port());
        pointElasticsearchConfig("localhost", es.port());
        try {
            HostStart.main(args);
        } finally {
            // The host has stopped (or failed to start): the stand-ins go with it.
            engines.stop();
            agents.stop();
            voice.stop();
            passport.stop();
            report.stop();
            im.stop();
            es.stop();
            agent.stop();
            ai.stop();
            llm.stop();
        }
    }

    /**
     * Does the host's part of another plug-in that provides the IM platforms' base URLs
     * (ImPlatformBaseUrlProvider, read by FineImPlatformBaseUrlResolver): every HTTP base URL is the
     * IM stand-in; the WeCom WebSocket keeps its default. Skipped when the plug-in is not on the
     * class path.
     */
    private static void registerImBaseUrls(String baseUrl) {
        Class<?> type;
        try {
            type = Class.forName("com.solberix.plugin.dora.extension.im.ImPlatformBaseUrlProvider");
        } catch (ClassNotFoundException e) {
            return;
        }
        Object provider = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, arguments) -> {
                    switch (method.getName()) {
                        case "getFeishuBaseUrl":
                        case "getDingtalkOpenApiBaseUrl":
                        case "getDingtalkOapiBaseUrl":
                        case "getWecomOpenApiBaseUrl":
                            return baseUrl;
                        case "equals":
                            return proxy == arguments[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "IM stand-in base URLs " + baseUrl;
                        default:
                            Class<?> returnType = method.getReturnType();
                            return returnType == int.class ? 0 : returnType == boolean.class ? false : returnType == long.class ? 0L : null;
                    }
                });
        ExtraDecisionClassManager.getInstance().register("ImPlatformBaseUrlProvider", provider);
    }

    /**
     * Sets the dashboard search index's connection settings (the plug-in's ESAddressConfig, ESHostName
     * and ESPort) to the Elasticsearch stand-in through the configuration's own setters, as an
     * administrator saving them would. Skipped when the plug-in is not on the class path.
     */
    private static void pointElasticsearchConfig(String hostName, int port) throws ReflectiveOperationException {
        Class<?> type;
        try {
            type = Class.forName("com.solberix.plugin.chat.dashboard.es.config.ESAddressConfig");
        } catch (ClassNotFoundException e) {
            return;
        }
        Object config = type.getMethod("getInstance").invoke(null);
        type.getMethod("setHostName", String.class).invoke(config, hostName);
        type.getMethod("setPort", int.class).invoke(config, port);
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null || System.getProperty(key).isEmpty()) {
            System.setProperty(key, value);
        }
    }
}
