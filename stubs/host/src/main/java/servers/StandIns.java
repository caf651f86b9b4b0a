package servers;

import host.HostStart;

/**
 * Start of the program with its outside servers stood in: starts every stand-in server of this
 * package on a fixed port of this machine (each from a system property, with a default), points the
 * program's own settings at them where the program reads those from system properties, prints each
 * address, then starts the host (host.HostStart) with the same arguments.
 * <ul>
 * <li>servers.llm.port (18081): LlmServer, the OpenAI-compatible LLM endpoint. The program reads no
 * property for it: an LLM config's base URL is set to the printed address.</li>
 * <li>servers.ai.port (18082): AiServer, the question-parsing AI server of the connectors, reached
 * through ConnectorConfig's host and port, whose defaults come from FINE_DORA_AI_HOST and
 * FINE_DORA_AI_PORT (DefaultAIAddressProvider).</li>
 * <li>servers.agent.port (18083): AgentCoreServer, the agent core server and FineAI tasks, reached
 * through FineAIConfig's URL, whose default comes from FINE_DORA_AI_URL.</li>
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
        System.out.println("LLM stand-in (base URL of an LLM config): http://localhost:" + llm.port() + "/v1");
        System.out.println("AI server stand-in: " + System.getProperty("FINE_DORA_AI_HOST") + ":"
                + System.getProperty("FINE_DORA_AI_PORT") + "/api/v1");
        System.out.println("Agent core stand-in: " + System.getProperty("FINE_DORA_AI_URL"));
        // PLACE FOR THE OTHER STAND-INS: ElasticsearchServer, ImServer and ReportServer (being
        // written) start here once they are in this package, each on its own port property
        // (e.g. servers.es.port=18084, servers.im.port=18085, servers.report.port=18086), with the
        // settings the program reads to reach them, and a line printing the address.
        try {
            HostStart.main(args);
        } finally {
            // The host has stopped (or failed to start): the stand-ins go with it.
            agent.stop();
            ai.stop();
            llm.stop();
        }
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null || System.getProperty(key).isEmpty()) {
            System.setProperty(key, value);
        }
    }
}
