/*
 * Holds the outcome of one LLM connection check as a mutable bean that Jackson writes with
 * snake_case keys for the two preview maps, the latency, the failure type and the failure stage.
 * An instance is made either through the no-argument constructor and setters, or through
 * builder(). The nested builder gathers values in its own fields and hands all eight to the
 * all-arguments constructor in build(). equals, hashCode and toString read every field through its
 * getter, so each of the eight fields takes part in equality, hashing and printing. Maps are
 * stored by reference, never copied.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeLlmCheckFailureType;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class LLMConnectionCheckEventDTO {

    /**
     * A Boolean rather than boolean, so null means "not set" and stays distinct from false; equals
     * treats two nulls as equal.
     */
    private Boolean success;

    /**
     * Has no JsonProperty, so Jackson uses the plain name stage, unlike failureStage, which is
     * renamed.
     */
    private String stage;

    private String status;

    /**
     * Serialized as request_preview; because the values are typed Object, Jackson writes each
     * nested value by its runtime type.
     */
    @JsonProperty("request_preview")
    private Map<String, Object> requestPreview;

    @JsonProperty("response_preview")
    private Map<String, Object> responsePreview;

    /**
     * Serialized as latency_ms; null when unset, and a null adds 43 to the hash.
     */
    @JsonProperty("latency_ms")
    private Integer latencyMs;

    /**
     * Serialized as failure_type; it stays null unless a setter or the builder supplies a value.
     */
    @JsonProperty("failure_type")
    private AgentCoreBridgeLlmCheckFailureType failureType;

    @JsonProperty("failure_stage")
    private String failureStage;

    /**
     * Every call returns a fresh, empty builder. The builder's constructor is package-private, so
     * code outside this package can only get a builder through this method.
     */
    public static LLMConnectionCheckEventDTOBuilder builder() {
        return new LLMConnectionCheckEventDTOBuilder();
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getStage() {
        return stage;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the stored map itself, so any change the caller makes to it also changes this DTO's
     * equals and hashCode results.
     */
    public Map<String, Object> getRequestPreview() {
        return requestPreview;
    }

    public Map<String, Object> getResponsePreview() {
        return responsePreview;
    }

    public Integer getLatencyMs() {
        return latencyMs;
    }

    public AgentCoreBridgeLlmCheckFailureType getFailureType() {
        return failureType;
    }

    public String getFailureStage() {
        return failureStage;
    }

    public static class LLMConnectionCheckEventDTOBuilder {

        private Boolean success;
        private String stage;
        private String status;
        private Map<String, Object> requestPreview;
        private Map<String, Object> responsePreview;
        private Integer latencyMs;
        private AgentCoreBridgeLlmCheckFailureType failureType;
        private String failureStage;

        /**
         * Package-private, so builder() is the public entry point.
         */
        LLMConnectionCheckEventDTOBuilder() {
        }

        /**
         * Each builder setter returns this so calls can be chained. A second call for the same
         * field overwrites the first, and any field never set reaches the DTO as null.
         */
        public LLMConnectionCheckEventDTOBuilder success(Boolean success) {
            this.success = success;
            return this;
        }

        public LLMConnectionCheckEventDTOBuilder stage(String stage) {
            this.stage = stage;
            return this;
        }

        public LLMConnectionCheckEventDTOBuilder status(String status) {
            this.status = status;
            return this;
        }

        public LLMConnectionCheckEventDTOBuilder requestPreview(Map<String, Object> requestPreview) {
            this.requestPreview = requestPreview;
            return this;
        }

        public LLMConnectionCheckEventDTOBuilder responsePreview(Map<String, Object> responsePreview) {
            this.responsePreview = responsePreview;
            return this;
        }

        public LLMConnectionCheckEventDTOBuilder latencyMs(Integer latencyMs) {
            this.latencyMs = latencyMs;
            return this;
        }

        public LLMConnectionCheckEventDTOBuilder failureType(AgentCoreBridgeLlmCheckFailureType failureType) {
            this.failureType = failureType;
            return this;
        }

        public LLMConnectionCheckEventDTOBuilder failureStage(String failureStage) {
            this.failureStage = failureStage;
            return this;
        }

        /**
         * Passes the builder's current values in the constructor's parameter order. The builder
         * can be reused, and every build() gives a new DTO that shares the same map references as
         * the earlier ones.
         */
        public LLMConnectionCheckEventDTO build() {
            return new LLMConnectionCheckEventDTO(this.success, this.stage, this.status, this.requestPreview,
                    this.responsePreview, this.latencyMs, this.failureType, this.failureStage);
        }

        /**
         * Prints the builder's pending values under the builder's own name, so the output looks
         * different from the DTO's toString.
         */
        @Override
        public String toString() {
            return "LLMConnectionCheckEventDTO.LLMConnectionCheckEventDTOBuilder("
                    + "success=" + this.success
                    + ", stage=" + this.stage
                    + ", status=" + this.status
                    + ", requestPreview=" + this.requestPreview
                    + ", responsePreview=" + this.responsePreview
                    + ", latencyMs=" + this.latencyMs
                    + ", failureType=" + this.failureType
                    + ", failureStage=" + this.failureStage
                    + ")";
        }
    }

    /**
     * Setters change the instance in place. Because hashCode depends on every field, changing a
     * DTO while it is a key in a HashMap or HashSet makes it unreachable there.
     */
    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRequestPreview(Map<String, Object> requestPreview) {
        this.requestPreview = requestPreview;
    }

    public void setResponsePreview(Map<String, Object> responsePreview) {
        this.responsePreview = responsePreview;
    }

    public void setLatencyMs(Integer latencyMs) {
        this.latencyMs = latencyMs;
    }

    public void setFailureType(AgentCoreBridgeLlmCheckFailureType failureType) {
        this.failureType = failureType;
    }

    public void setFailureStage(String failureStage) {
        this.failureStage = failureStage;
    }

    @Override
    public boolean equals(Object o) {
        // Shortcut for the same reference, before any field is compared.
        if (o == this) return true;
        if (!(o instanceof LLMConnectionCheckEventDTO)) return false;
        final LLMConnectionCheckEventDTO other = (LLMConnectionCheckEventDTO) o;
        // Asks the other object whether it accepts this one. A subclass that overrides canEqual
        // can then refuse equality with a plain instance, which keeps equals symmetric in both
        // directions.
        if (!other.canEqual(this)) return false;
        final Object this$success = this.getSuccess();
        final Object other$success = other.getSuccess();
        // Null-safe check: two nulls count as equal, one null against a value counts as unequal,
        // and otherwise the field's own equals decides.
        if (this$success == null ? other$success != null : !this$success.equals(other$success)) return false;
        // Fields are compared in a different order from their declaration; the order has no effect
        // on the result, only on which mismatch ends the check first.
        final Object this$latencyMs = this.getLatencyMs();
        final Object other$latencyMs = other.getLatencyMs();
        if (this$latencyMs == null ? other$latencyMs != null : !this$latencyMs.equals(other$latencyMs)) return false;
        final Object this$stage = this.getStage();
        final Object other$stage = other.getStage();
        if (this$stage == null ? other$stage != null : !this$stage.equals(other$stage)) return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$requestPreview = this.getRequestPreview();
        final Object other$requestPreview = other.getRequestPreview();
        // Maps are compared by their entries through Map.equals, so two distinct maps with equal
        // contents still match.
        if (this$requestPreview == null ? other$requestPreview != null : !this$requestPreview.equals(other$requestPreview)) return false;
        final Object this$responsePreview = this.getResponsePreview();
        final Object other$responsePreview = other.getResponsePreview();
        if (this$responsePreview == null ? other$responsePreview != null : !this$responsePreview.equals(other$responsePreview)) return false;
        final Object this$failureType = this.getFailureType();
        final Object other$failureType = other.getFailureType();
        if (this$failureType == null ? other$failureType != null : !this$failureType.equals(other$failureType)) return false;
        final Object this$failureStage = this.getFailureStage();
        final Object other$failureStage = other.getFailureStage();
        if (this$failureStage == null ? other$failureStage != null : !this$failureStage.equals(other$failureStage)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof LLMConnectionCheckEventDTO;
    }

    @Override
    public int hashCode() {
        // Folds each field into the result as result * 59 + fieldHash. For example, with success =
        // TRUE (hash 1231), the first step gives 1 * 59 + 1231 = 1290, and each null field after
        // it then multiplies by 59 and adds 43.
        final int PRIME = 59;
        int result = 1;
        final Object $success = this.getSuccess();
        // A null field adds the fixed value 43, so an all-null DTO still gets a stable hash.
        result = result * PRIME + ($success == null ? 43 : $success.hashCode());
        final Object $latencyMs = this.getLatencyMs();
        result = result * PRIME + ($latencyMs == null ? 43 : $latencyMs.hashCode());
        final Object $stage = this.getStage();
        result = result * PRIME + ($stage == null ? 43 : $stage.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $requestPreview = this.getRequestPreview();
        result = result * PRIME + ($requestPreview == null ? 43 : $requestPreview.hashCode());
        final Object $responsePreview = this.getResponsePreview();
        result = result * PRIME + ($responsePreview == null ? 43 : $responsePreview.hashCode());
        final Object $failureType = this.getFailureType();
        result = result * PRIME + ($failureType == null ? 43 : $failureType.hashCode());
        final Object $failureStage = this.getFailureStage();
        result = result * PRIME + ($failureStage == null ? 43 : $failureStage.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints the full contents of both preview maps, so the output grows with their size.
        return "LLMConnectionCheckEventDTO(success=" + this.getSuccess()
                + ", stage=" + this.getStage()
                + ", status=" + this.getStatus()
                + ", requestPreview=" + this.getRequestPreview()
                + ", responsePreview=" + this.getResponsePreview()
                + ", latencyMs=" + this.getLatencyMs()
                + ", failureType=" + this.getFailureType()
                + ", failureStage=" + this.getFailureStage()
                + ")";
    }

    /**
     * Lets Jackson or a caller create an empty instance and fill it through the setters; every
     * field starts as null.
     */
    public LLMConnectionCheckEventDTO() {
    }

    /**
     * Assigns the arguments directly, and build() depends on this exact parameter order; swapping
     * two same-typed parameters, such as stage and status, would silently move values between
     * fields.
     */
    public LLMConnectionCheckEventDTO(Boolean success, String stage, String status,
                                      Map<String, Object> requestPreview, Map<String, Object> responsePreview,
                                      Integer latencyMs, AgentCoreBridgeLlmCheckFailureType failureType,
                                      String failureStage) {
        this.success = success;
        this.stage = stage;
        this.status = status;
        this.requestPreview = requestPreview;
        this.responsePreview = responsePreview;
        this.latencyMs = latencyMs;
        this.failureType = failureType;
        this.failureStage = failureStage;
    }
}
