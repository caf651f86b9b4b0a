/*
 * Sends an uploaded voice recording to the configured speech service and returns the recognized
 * text. The stream is read fully into memory and posted as a multipart form, and the JSON reply is
 * parsed into a small private bean. A switched-off service, a transport or parse error, and a
 * non-200 code each surface as VoiceToTextFailException with a message meant for the user.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.conversation.config.VoiceConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.exception.VoiceToTextFailException;
import com.solberix.plugin.conversation.service.ConversationVoiceService;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.io.IOUtils;
import com.fr.third.springframework.core.io.ByteArrayResource;
import com.fr.third.springframework.http.HttpEntity;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.util.LinkedMultiValueMap;
import com.fr.third.springframework.util.MultiValueMap;
import com.fr.third.springframework.web.client.RestTemplate;

import java.io.InputStream;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 语音转文字：把语音文件交给 VoiceConfig 里配置的语音服务（url），返回识别出的文字。
 * The voice server takes a multipart form (the voice file as "file", and the name of the user
 * that AIConversationController passes with it as "userName") and answers like the pre-chat
 * server: code 200 and the text in data.
 */
@AutoBind
public class FineConversationVoiceService implements ConversationVoiceService {

    @Override
    public String transferVoiceToText(InputStream stream, String userName) {
        VoiceConfig voiceConfig = VoiceConfig.getInstance();
        // Checked before the stream is read, so when the service is off the upload is left
        // unconsumed.
        if (!voiceConfig.getEnable() || StringUtils.isEmpty(voiceConfig.getUrl())) {
            throw new VoiceToTextFailException("语音服务未开启，请联系管理员");
        }
        VoiceResponseBean responseBean;
        try {
            byte[] voice = IOUtils.toByteArray(stream);
            MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
            // Gives the part a filename, which a plain ByteArrayResource does not have, so the
            // bytes go out as a file part rather than as a plain field.
            form.add("file", new ByteArrayResource(voice) {
                @Override
                public String getFilename() {
                    return "voice";
                }
            });
            form.add("userName", userName);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            String body = new RestTemplate().postForObject(voiceConfig.getUrl(), new HttpEntity<>(form, headers), String.class);
            responseBean = ConversationMapper.read(body, VoiceResponseBean.class);
        } catch (Exception e) {
            // The cause is only logged; callers get a generic message and never see the underlying
            // exception.
            FineLoggerFactory.getLogger().error("Conversation voice service error:", e);
            throw new VoiceToTextFailException("语音服务报错，请联系管理员");
        }
        // A null parse result or any code other than 200 counts as failure; with no errorMsg,
        // nothing follows the newline.
        if (responseBean == null || responseBean.getCode() != 200) {
            String errorMsg = responseBean == null || responseBean.getErrorMsg() == null ? "" : responseBean.getErrorMsg();
            throw new VoiceToTextFailException("语音服务报错，请联系管理员\n" + errorMsg);
        }
        return responseBean.getData();
    }

    /**
     * Maps only code, data and errorMsg from the reply; a reply without code leaves the int at 0,
     * which counts as failure.
     */
    @Data
    @NoArgsConstructor
    private static class VoiceResponseBean {

        private int code;

        private String data;

        private String errorMsg;
    }
}
