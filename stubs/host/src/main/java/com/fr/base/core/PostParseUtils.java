package com.fr.base.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Host stand-in: the BI platform's PostParseUtils, with only the members the plug-in calls.
 */
public class PostParseUtils {

    /**
     * Reads the start of a multipart/form-data body: the boundary line and the first part's
     * header lines, up to the blank line. The stream is left at the first part's content.
     */
    public static ParseResult parse(InputStream inputStream, String charsetName) throws IOException {
        Charset charset = charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
        String boundary = readLine(inputStream, charset);
        String header;
        do {
            header = readLine(inputStream, charset);
        } while (header != null && !header.isEmpty());
        return new ParseResult(boundary);
    }

    /**
     * One line without its CRLF, or null at the end of the stream.
     */
    private static String readLine(InputStream inputStream, Charset charset) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int current;
        while ((current = inputStream.read()) != -1) {
            if (current == '\n') {
                byte[] bytes = line.toByteArray();
                int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, length, charset);
            }
            line.write(current);
        }
        return line.size() == 0 ? null : new String(line.toByteArray(), charset);
    }
}
