/*
 * Copies the jar named by the first argument into a .tmp file one entry at a time, then moves that
 * file over the jar. Entries ending in .xsb pass through relocate first, which rewrites each
 * pooled string starting with FROM to start with TO and returns data without the expected leading
 * int unchanged.
 */
package build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step of the relocated POI: XMLBeans' compiled schema files (.xsb) keep Java class names in
 * their string pool, which maven-shade does not rewrite. This rewrites the prefix "org.openxmlformats."
 * to the relocated one in every .xsb of the shaded jar. Usage: XsbRelocator JAR.
 */
public class XsbRelocator {

    private static final String FROM = "org.openxmlformats.";

    private static final String TO = "com.fr.third.v2.org.openxmlformats.";

    public static void main(String[] args) throws IOException {
        File jar = new File(args[0]);
        File rewritten = new File(jar.getPath() + ".tmp");
        try (ZipFile in = new ZipFile(jar); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(rewritten.toPath()))) {
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                byte[] data;
                try (InputStream stream = in.getInputStream(entry)) {
                    data = stream.readAllBytes();
                }
                if (entry.getName().endsWith(".xsb")) {
                    data = relocate(data);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(rewritten.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static byte[] relocate(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 1024);
        DataOutputStream out = new DataOutputStream(bytes);
        int magic = in.readInt();
        if (magic != 0xDA7ABABE) {
            return data;
        }
        out.writeInt(magic);
        int major = copyShort(in, out);
        int minor = copyShort(in, out);
        if (major > 2 || major == 2 && minor >= 18) {
            copyShort(in, out);
        }
        copyShort(in, out);
        int count = copyShort(in, out);
        for (int i = 1; i < count; i++) {
            String text = in.readUTF();
            out.writeUTF(text.startsWith(FROM) ? TO + text.substring(FROM.length()) : text);
        }
        in.transferTo(out);
        out.flush();
        return bytes.toByteArray();
    }

    private static int copyShort(DataInputStream in, DataOutputStream out) throws IOException {
        int value = in.readUnsignedShort();
        out.writeShort(value);
        return value;
    }
}
