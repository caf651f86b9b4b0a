/*
 * Turns a user's data question into a structured expected-result description by asking a chat
 * model. clarifyQuery gathers the subject's field list and its business rules, builds one prompt
 * from them and the question, and sends it through callLLM. Its result is wrapped in a success
 * DTO, or any exception becomes an error DTO. chat sends a caller's own prompt through the same
 * model settings.
 */
package com.solberix.plugin.conversation.service.benchmark;

import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkClarifyRequestDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkClarifyResponseDTO;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.type.BusinessType;
import com.fr.log.FineLoggerFactory;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.openai.OpenAiChatModel;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class BenchmarkLLMService {


    // 大模型配置常量
    // The system property FINE_BENCHMARK_LLM_URL, when set, points the calls at another endpoint.
    private static final String LLM_BASE_URL = System.getProperty("FINE_BENCHMARK_LLM_URL", "https://api.siliconflow.cn/v1");
    private static final String LLM_API_KEY = "YOUR_API_KEY";
    private static final String LLM_MODEL = "deepseek-ai/DeepSeek-V3.2";
    /**
     * A low temperature of 0.2 keeps answers close to deterministic, so repeated clarifications of
     * one question stay similar.
     */
    private static final double LLM_TEMPERATURE = 0.2;
    private static final int LLM_TIMEOUT_SECONDS = 60;

    /**
     * Both collaborators are resolved once, when the service is constructed, and reused for every
     * request.
     */
    private final ConversationConfigService configService;
    private final SchemaPersistence schemaPersistence;

    public BenchmarkLLMService() {
        this.configService = ConversationContext.getBean(ConversationConfigService.class);
        this.schemaPersistence = ConversationContext.getBean(SchemaPersistence.class);
    }

    /**
     * 问题澄清：根据原始问题和主题字段信息，使用大模型生成预期说明
     */
    public BenchmarkClarifyResponseDTO clarifyQuery(BenchmarkClarifyRequestDTO request) {
        // The request must be non-null: these reads sit outside the try, so a null request throws
        // instead of becoming an error DTO.
        String originalQuery = request.getQuery();
        String subjectId = request.getSubjectId();
        
        FineLoggerFactory.getLogger().info("Clarifying query for subject: " + subjectId + ", query: " + originalQuery);
        
        // Each failure from schema lookup, rule lookup or the model call lands in the catch below,
        // so callers of clarifyQuery get a DTO, never an exception.
        try {
            // 获取主题字段信息
            String schemaInfo = getSubjectSchemaInfo(subjectId);
            // 获取知识（业务规则）信息
            String knowledgeInfo = getKnowledgeInfo(subjectId);
            
            // 构建预期说明生成 Prompt
            String prompt = buildClarifyPrompt(originalQuery, schemaInfo, knowledgeInfo);
            
            // 调用大模型生成澄清结果
            String clarifiedQuery = callLLM(prompt);
            
            FineLoggerFactory.getLogger().info("Clarified query result: " + clarifiedQuery);
            return BenchmarkClarifyResponseDTO.success(clarifiedQuery);
            
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Failed to clarify query: " + e.getMessage(), e);
            return BenchmarkClarifyResponseDTO.error("澄清失败: " + e.getMessage());
        }
    }

    /**
     * 获取主题字段信息
     */
    private String getSubjectSchemaInfo(String subjectId) {
        // An unknown subject still produces a prompt, with fallback text in place of the field
        // list.
        Optional<SubjectSchemaBean> schemaOpt = schemaPersistence.get(subjectId);
        if (!schemaOpt.isPresent()) {
            return "无法获取主题字段信息";
        }
        
        SubjectSchemaBean schemaBean = schemaOpt.get();
        StringBuilder sb = new StringBuilder();
        sb.append("【主题名称】").append(schemaBean.getSubjectName()).append("\n");
        // The description line is added only when the description is non-null and non-empty.
        if (schemaBean.getSubjectDesc() != null && !schemaBean.getSubjectDesc().isEmpty()) {
            sb.append("【主题描述】").append(schemaBean.getSubjectDesc()).append("\n");
        }
        sb.append("\n【可用字段】\n");
        
        // 遍历所有模型和表格
        for (SubjectModelSchemaBean modelSchema : schemaBean.getModels()) {
            for (TableSchemaBean tableSchemaBean : modelSchema.getTables()) {
                for (TableFieldDataBean field : tableSchemaBean.getFields()) {
                    sb.append("- ").append(field.getFieldData().getField().getTransferName());
                    sb.append(" (").append(field.getFieldType()).append(")");
                    sb.append("\n");
                }
            }
        }
        
        return sb.toString();
    }

    /**
     * 获取知识（业务规则）信息
     */
    private String getKnowledgeInfo(String subjectId) {
        StringBuilder sb = new StringBuilder();
        
        // 获取与当前主题关联的业务规则
        List<BusinessType> businessTypes = Arrays.asList(
            BusinessType.FIELD,
            BusinessType.FILTER,
            BusinessType.BUSINESS
        );
        
        // 主题级别知识
        List<BusinessRuleBean> subjectRules = configService.getBusinessRulesBySubjectIdAndBusinessTypes(subjectId, businessTypes);
        // A null or empty list adds nothing, not even the section header.
        if (subjectRules != null && !subjectRules.isEmpty()) {
            sb.append("【主题知识规则】\n");
            for (BusinessRuleBean rule : subjectRules) {
                // Rules without a description are skipped. The header is still written even if
                // every rule is skipped.
                if (rule.getDescription() != null && !rule.getDescription().isEmpty()) {
                    sb.append("- ").append(rule.getDescription()).append("\n");
                }
            }
            sb.append("\n");
        }
        
        // 全局级别知识
        List<BusinessRuleBean> globalRules = configService.getBusinessRulesBySubjectIdAndBusinessTypes(
            "GLOBAL_ALIASE_SUBJECT_ID", businessTypes);
        if (globalRules != null && !globalRules.isEmpty()) {
            sb.append("【全局知识规则】\n");
            for (BusinessRuleBean rule : globalRules) {
                if (rule.getDescription() != null && !rule.getDescription().isEmpty()) {
                    sb.append("- ").append(rule.getDescription()).append("\n");
                }
            }
        }
        
        // The fallback text appears only when both lists were null or empty. A lone header already
        // makes the builder non-empty.
        return sb.length() == 0 ? "无知识规则配置" : sb.toString();
    }

    /**
     * 构建预期说明生成 Prompt
     */
    private String buildClarifyPrompt(String query, String schemaInfo, String knowledgeInfo) {
        // The fixed instructions come first, then schema, rules and the raw question, each under
        // its own heading. The closing line asks for the six numbered sections listed above.
        return "你是一个数据分析助手，请帮助分析用户的数据查询问题，并生成一份详细的预期说明。\n\n" +
               "## 任务说明\n" +
               "用户提出了一个数据查询问题，请分析用户意图，并生成一份对查询结果的【预期说明】。\n" +
               "这份说明将用于后续验证系统返回的结果是否符合用户期望。\n\n" +
               "## 输出要求\n" +
               "请生成一份结构化的预期说明，包含以下内容（使用 markdown 格式）：\n\n" +
               "### 1. 意图理解\n" +
               "用一句话总结用户想要什么。\n\n" +
               "### 2. 预期字段\n" +
               "列出结果中应该包含的字段名称（使用主题中的准确字段名）。\n\n" +
               "### 3. 过滤条件\n" +
               "如果有时间范围、筛选条件等，明确说明。如果没有明确过滤条件，说明\"无特定过滤条件\"。\n\n" +
               "### 4. 聚合方式\n" +
               "如果涉及汇总、分组，说明聚合逻辑（如按什么维度分组、求和/平均/计数等）。如果是明细查询，说明\"无聚合，查询明细数据\"。\n\n" +
               "### 5. 排序要求\n" +
               "如果涉及排序或取 TopN，说明排序逻辑。如果没有，说明\"无特定排序要求\"。\n\n" +
               "### 6. 语义澄清\n" +
               "如果原问题存在模糊或歧义的部分，给出明确解释。如果问题表述清晰，说明\"问题表述清晰，无需特别澄清\"。\n\n" +
               "## 主题字段信息\n" + schemaInfo +
               "\n\n## 知识规则\n" + knowledgeInfo +
               "\n\n## 用户原始问题\n" + query +
               "\n\n## 请输出预期说明（markdown 格式，包含上述6个小节）：\n";
    }

    /**
     * 调用大模型
     */
    private String callLLM(String prompt) {
        // A new client is built on every call, so nothing is cached between requests. Each request
        // is cut off after the 60-second timeout.
        ChatLanguageModel chatModel = OpenAiChatModel.builder()
            .baseUrl(LLM_BASE_URL)
            .apiKey(LLM_API_KEY)
            .modelName(LLM_MODEL)
            .temperature(LLM_TEMPERATURE)
            .timeout(Duration.ofSeconds(LLM_TIMEOUT_SECONDS))
            .build();
        
        // generate sends the prompt as one user message and blocks until the reply text arrives.
        String response = chatModel.generate(prompt);
        
        // 清理结果（去除多余的空白和引号）
        return response.trim().replaceAll("^\"|\"$", "").trim();
    }

    /**
     * 通用对话接口
     */
    public String chat(String prompt) {
        // Uses the same endpoint, model and cleanup as clarifyQuery. Here, though, exceptions
        // propagate to the caller.
        return callLLM(prompt);
    }
}
