package com.solberix.plugin.ai.base.task.sse;

import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.ResponseBodyEmitter;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Emitter that writes nothing to the HTTP response: everything sent is routed to the callbacks,
 * and a callback left null simply drops that kind of event.
 */
public class CallbackSseEmitterAdapter extends SseEmitter {

    /**
     * Default timeout in milliseconds (32 s), used when the builder's timeout is not set.
     */
    private static final long SSE_TIME_OUT = 32000L;

    /**
     * The media type that SseEmitter's event builder gives its own framing text.
     */
    private static final MediaType SSE_FRAMING_TYPE = new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8);

    private final String queryId;

    private final Consumer<String> onDataCallback;
    private final Runnable onCompleteCallback;
    private final Consumer<Throwable> onErrorCallback;

    public static Builder builder(String queryId) {
        return new Builder(queryId);
    }

    private CallbackSseEmitterAdapter(Builder builder) {
        super(builder.timeout);
        this.queryId = builder.queryId;

        this.onDataCallback = builder.onDataCallback;
        this.onCompleteCallback = builder.onCompleteCallback;
        this.onErrorCallback = builder.onErrorCallback;
    }

    @Override
    public void send(Object object) throws IOException {
        // A null object or a missing data callback drops the call silently.
        if (object != null && this.onDataCallback != null) {
            this.onDataCallback.accept(object.toString());
        }
    }

    @Override
    public void send(SseEventBuilder builder) throws IOException {
        if (this.onDataCallback != null) {
            // One callback call per non-null payload the event carries.
            List<String> dataList = extractDataFromEvent(builder);
            dataList.forEach(onDataCallback);
        }
    }

    @Override
    public void complete() {
        // The parent is completed before the callback runs, so the callback sees a finished
        // emitter.
        super.complete();
        if (this.onCompleteCallback != null) {
            this.onCompleteCallback.run();
        }
    }

    @Override
    public void completeWithError(Throwable ex) {
        super.completeWithError(ex);
        if (this.onErrorCallback != null) {
            this.onErrorCallback.accept(ex);
        }
    }


    /**
     * Only the payloads given to data(...) are returned, as send(Object) hands on only its object;
     * the builder's own framing text (the id, event and data prefixes, comments and the blank-line
     * terminator), which it tags text/plain;charset=UTF-8, is skipped. On any failure the error is
     * logged and the parts collected so far are still returned, so a bad event never throws to the
     * caller.
     */
    private List<String> extractDataFromEvent(SseEventBuilder builder) {
        List<String> dataList = new ArrayList<>();
        try {
            Set<ResponseBodyEmitter.DataWithMediaType> dataSet = builder.build();
            for (ResponseBodyEmitter.DataWithMediaType data : dataSet) {
                if (data.getData() != null && !SSE_FRAMING_TYPE.equals(data.getMediaType())) {
                    dataList.add(data.getData().toString());
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[SseEmitterToBufferAdapter] extractDataFromEvent error", e);
        }
        return dataList;
    }

    public static class Builder {

        private final String queryId;
        private Long timeout;

        private Consumer<String> onDataCallback;
        private Runnable onCompleteCallback;
        private Consumer<Throwable> onErrorCallback;

        public Builder(String queryId) {
            this.queryId = queryId;
            this.timeout = SSE_TIME_OUT;
        }

        /**
         * Null is handed as is to the SseEmitter constructor.
         */
        public Builder timeout(Long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder onData(Consumer<String> callback) {
            this.onDataCallback = callback;
            return this;
        }

        public Builder onComplete(Runnable callback) {
            this.onCompleteCallback = callback;
            return this;
        }

        public Builder onError(Consumer<Throwable> callback) {
            this.onErrorCallback = callback;
            return this;
        }

        public CallbackSseEmitterAdapter build() {
            return new CallbackSseEmitterAdapter(this);
        }
    }
}
