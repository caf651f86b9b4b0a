/*
 * Builds the script text for the decision page: JavaScriptWriter.write gets the ConversationDecCst
 * class and the name "ConversationDecCst", and the resulting text is returned with the
 * text/javascript type from mimeType.
 */
package com.solberix.plugin.conversation.constant;

import com.fr.decision.web.util.JavaScriptWriter;
import com.fr.gen.TextGenerator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConversationBIConstantGenerator implements TextGenerator {

    @Override
    public String text(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        // The request and response are not read, so every call builds the same text.
        StringBuilder sb = JavaScriptWriter.write(
                new Class[]{
                        ConversationDecCst.class
                },
                "ConversationDecCst",
                ""
        );
        return sb.toString();
    }

    /**
     * 文件类型:"text/javascript"
     * @return 文件类型
     */
    @Override
    public String mimeType() {
        return "text/javascript";
    }
}
