/*
 * Builds the set of allowed folders once, at construction: the folder part of every Component's
 * script and style path among each provider's clients, with leading slashes stripped. serve maps
 * the one servlet to both the resources and file URLs. doGet then streams any class-path resource
 * under one of those folders, refuses paths containing "..", and picks the content type from the
 * file extension.
 */
package host;

import com.fr.decision.fun.impl.AbstractWebResourceProvider;
import com.fr.log.FineLoggerFactory;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the platform's web resources: it reads the plug-in's web resource providers (the
 * scripts and style sheets of the components that each attaches to a platform page) and serves,
 * at /resources?path=... and /file?path=..., the plug-in's files in the folders of those paths
 * (the injected files, and the page bundles, manifests and images beside them). Any other path
 * answers 404.
 */
public class HostWebResources extends HttpServlet {

    private final Set<String> folders = new LinkedHashSet<>();

    HostWebResources(List<Object> extensions) {
        RequestClient client = new RequestClient();
        for (Object extension : extensions) {
            if (extension instanceof AbstractWebResourceProvider) {
                AbstractWebResourceProvider provider = (AbstractWebResourceProvider) extension;
                List<String> paths = new ArrayList<>();
                for (Atom atom : provider.clients()) {
                    if (atom instanceof Component) {
                        paths.add(((Component) atom).script(client).getPath());
                        paths.add(((Component) atom).style(client).getPath());
                    }
                }
                paths.removeIf(String::isEmpty);
                for (String path : paths) {
                    String file = normalize(path);
                    if (file.contains("/")) {
                        folders.add(file.substring(0, file.lastIndexOf('/') + 1));
                    }
                }
                Atom page = provider.attach();
                FineLoggerFactory.getLogger().info("[HostStart] {} adds {} to {}", provider.getClass().getSimpleName(),
                        paths, page == null ? null : page.getClass().getSimpleName());
            }
        }
    }

    /**
     * Serves the web resources in the web app, beside the decision servlet.
     */
    static void serve(Context context, List<Object> extensions) {
        Tomcat.addServlet(context, "resources", new HostWebResources(extensions));
        context.addServletMappingDecoded("/decision/resources", "resources");
        context.addServletMappingDecoded("/decision/file", "resources");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = normalize(request.getParameter("path"));
        if (path.contains("..") || folders.stream().noneMatch(path::startsWith)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try (InputStream in = HostWebResources.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType(contentType(path));
            in.transferTo(response.getOutputStream());
        }
    }

    private static String normalize(String path) {
        String name = path == null ? "" : path.trim();
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        return name;
    }

    private static String contentType(String path) {
        if (path.endsWith(".js")) {
            return "application/javascript;charset=UTF-8";
        }
        if (path.endsWith(".css")) {
            return "text/css;charset=UTF-8";
        }
        if (path.endsWith(".json")) {
            return "application/json;charset=UTF-8";
        }
        String type = URLConnection.guessContentTypeFromName(path);
        return type == null ? "application/octet-stream" : type;
    }
}
