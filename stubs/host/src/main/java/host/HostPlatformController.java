package host;

import com.fr.decision.fun.impl.AbstractLogInOutEventProvider;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.login.DecisionLoginServiceProvider;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.login.LogInOutResultInfo;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: the platform's own pages that read the plug-in's providers.
 * <ul>
 * <li>GET /management/menu: the management menu's entries, one a system option provider of the
 * plug-in, in their sort order: id, text (displayName), parentId, fullPath, sortIndex and the page
 * the entry opens (the attached component: its class, script and style).</li>
 * <li>POST /logout: ends the request's log-in, after each log-in/out event provider is told of it;
 * answers {"data": url}, the first URL a provider names to send the user to (a sign-in server's
 * log-out), else the platform's log-in page.</li>
 * </ul>
 */
@RestController
public class HostPlatformController {

    private final HostStart host;

    public HostPlatformController(HostStart host) {
        this.host = host;
    }

    @GetMapping("/management/menu")
    public Map<String, Object> menu() {
        List<AbstractSystemOptionProvider> options = new ArrayList<>();
        for (Object extension : host.extensions()) {
            if (extension instanceof AbstractSystemOptionProvider) {
                options.add((AbstractSystemOptionProvider) extension);
            }
        }
        options.sort(Comparator.comparingInt(AbstractSystemOptionProvider::sortIndex));
        List<Map<String, Object>> entries = new ArrayList<>();
        for (AbstractSystemOptionProvider option : options) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", option.id());
            entry.put("text", option.displayName());
            entry.put("parentId", option.parentId());
            entry.put("fullPath", option.fullPath());
            entry.put("sortIndex", option.sortIndex());
            Atom page = option.attach();
            Map<String, Object> opens = new LinkedHashMap<>();
            opens.put("component", page == null ? null : page.getClass().getName());
            if (page instanceof Component) {
                opens.put("script", ((Component) page).script(new RequestClient()).getPath());
                opens.put("style", ((Component) page).style(new RequestClient()).getPath());
            }
            entry.put("page", opens);
            entries.add(entry);
        }
        return Map.of("data", entries);
    }

    @PostMapping("/logout")
    @LoginStatusChecker(required = false)
    public Map<String, Object> logout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LogInOutResultInfo result = new LogInOutResultInfo(request);
        String url = null;
        for (Object extension : host.extensions()) {
            if (extension instanceof AbstractLogInOutEventProvider) {
                String action = ((AbstractLogInOutEventProvider) extension).logoutAction(result);
                url = url == null ? action : url;
            }
        }
        DecisionServiceManager.getInstance().getService(DecisionLoginServiceProvider.class).logout(request, response);
        return Map.of("data", url == null ? HostStart.CONTEXT_PATH + "/login" : url);
    }
}
