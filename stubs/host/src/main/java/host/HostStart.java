package host;

import com.fr.db.fun.impl.AbstractDBAccessProvider;
import com.fr.decision.authority.data.User;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.service.login.DecisionLoginServiceProvider;
import com.fr.decision.webservice.bean.user.UserBean;
import com.fr.decision.fun.impl.AbstractControllerRegisterProvider;
import com.fr.decision.fun.impl.AbstractEmbedRequestFilterProvider;
import com.fr.decision.fun.impl.AbstractRequestPreHandleProvider;
import com.fr.decision.system.monitor.gc.load.LoadEvent;
import com.fr.decision.system.monitor.gc.load.LoadLevel;
import com.fr.decision.system.monitor.gc.load.LoadLevelWrapper;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.FinePathVariable;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.event.EventDispatcher;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.context.PluginContext;
import com.fr.plugin.context.PluginContexts;
import com.fr.plugin.trigger.AbstractPluginConditionalTrigger;
import com.fr.plugin.trigger.PluginTrigger;
import com.fr.third.springframework.beans.factory.config.BeanDefinition;
import com.fr.third.springframework.beans.factory.config.BeanPostProcessor;
import com.fr.third.springframework.context.annotation.Bean;
import com.fr.third.springframework.core.MethodParameter;
import com.fr.third.springframework.http.converter.HttpMessageConverter;
import com.fr.third.springframework.http.converter.StringHttpMessageConverter;
import com.fr.third.springframework.web.bind.support.WebDataBinderFactory;
import com.fr.third.springframework.web.context.request.NativeWebRequest;
import com.fr.third.springframework.web.context.request.RequestAttributes;
import com.fr.third.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import com.fr.third.springframework.web.method.HandlerMethod;
import com.fr.third.springframework.web.method.support.HandlerMethodArgumentResolver;
import com.fr.third.springframework.web.method.support.HandlerMethodReturnValueHandler;
import com.fr.third.springframework.web.method.support.HandlerMethodReturnValueHandlerComposite;
import com.fr.third.springframework.web.method.support.ModelAndViewContainer;
import com.fr.third.springframework.web.multipart.MultipartResolver;
import com.fr.third.springframework.web.multipart.support.StandardServletMultipartResolver;
import com.fr.third.springframework.web.servlet.DispatcherServlet;
import com.fr.third.springframework.web.servlet.HandlerInterceptor;
import com.fr.third.springframework.web.servlet.HandlerMapping;
import com.fr.third.springframework.web.servlet.config.annotation.EnableWebMvc;
import com.fr.third.springframework.web.servlet.config.annotation.InterceptorRegistry;
import com.fr.third.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Stand-in for the BI platform's start, doing the host's part for this plug-in and no more: reads
 * plugin.xml, creates the classes it lists, hands the DB access provider a DB accessor, runs the
 * start-up trigger, serves the controllers of the controller registers over HTTP on localhost
 * (relocated Spring MVC in an embedded Tomcat) and runs the trigger's close on shutdown. As the
 * platform does, it chains the embed request filter providers before the pre-handle providers,
 * lists the system option providers as its management menu and calls the log-in/out event providers
 * on log-out (HostPlatformController), and fires the load event of its load monitor (watchLoad).
 * Settings: system property host.port (default 8075); the controllers answer under /webroot/decision.
 * Log-in: the platform's user host.user (default admin) with password host.password (default admin)
 * is created at start, its first user and so its administrator; a request logs in with HTTP Basic
 * authentication, which the platform checks against its users.
 */
public class HostStart {

    public static final String CONTEXT_PATH = "/webroot/decision";

    private final List<Object> extensions = new ArrayList<>();

    private final List<PluginTrigger> triggers = new ArrayList<>();

    private final List<String> failed = new ArrayList<>();

    private Tomcat tomcat;

    private ScheduledExecutorService loadWatch;

    private LoadLevel loadLevel;

    public static void main(String[] args) throws Exception {
        HostStart start = new HostStart();
        start.start(Integer.getInteger("host.port", 8075));
        Runtime.getRuntime().addShutdownHook(new Thread(start::stop));
        start.tomcat.getServer().await();
    }

    public void start(int port) throws Exception {
        Element plugin;
        try (InputStream in = HostStart.class.getClassLoader().getResourceAsStream("plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("plugin.xml is not on the class path");
            }
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        PluginContexts.setCurrentContext(new PluginContext(text(plugin, "id"), text(plugin, "version")));
        UserBean user = new UserBean();
        user.setUsername(System.getProperty("host.user", "admin"));
        user.setRealName(user.getUsername());
        user.setPassword(System.getProperty("host.password", "admin"));
        DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class).addUser(user);
        NodeList nodes = plugin.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            String className = ((Element) nodes.item(i)).getAttribute("class");
            if (!className.isEmpty()) {
                try {
                    extensions.add(Class.forName(className).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                    // as the platform does, a class that fails to load is logged and the others run
                    FineLoggerFactory.getLogger().error("[HostStart] cannot create " + className, e);
                    failed.add(className);
                }
            }
        }
        HostTexts.readLocaleFinders(extensions);
        List<Class<?>> controllers = new ArrayList<>();
        for (Object extension : extensions) {
            if (extension instanceof AbstractDBAccessProvider) {
                AbstractDBAccessProvider provider = (AbstractDBAccessProvider) extension;
                provider.onDBAvailable(new MemoryDBAccessor(provider.registerDAO()));
            }
            if (extension instanceof AbstractControllerRegisterProvider) {
                controllers.addAll(List.of(((AbstractControllerRegisterProvider) extension).getControllers()));
            }
        }
        for (Object extension : extensions) {
            if (extension instanceof AbstractPluginConditionalTrigger) {
                PluginTrigger trigger = ((AbstractPluginConditionalTrigger) extension).onceProjectRunning();
                triggers.add(trigger);
                try {
                    trigger.once();
                } catch (RuntimeException | LinkageError e) {
                    FineLoggerFactory.getLogger().error("[HostStart] start-up trigger failed", e);
                    failed.add(extension.getClass().getName());
                }
            }
        }
        serve(port, controllers);
        watchLoad();
        FineLoggerFactory.getLogger().info("[HostStart] plug-in {} serves {} controllers at http://localhost:{}{}",
                text(plugin, "id"), controllers.size(), tomcat.getConnector().getLocalPort(), CONTEXT_PATH);
    }

    private void serve(int port, List<Class<?>> controllers) throws Exception {
        AnnotationConfigWebApplicationContext web = new AnnotationConfigWebApplicationContext();
        web.register(WebConfig.class, HostAttachmentController.class, HostPlatformController.class);
        web.addBeanFactoryPostProcessor(factory -> factory.registerSingleton("hostStart", this));
        if (!controllers.isEmpty()) {
            web.register(controllers.toArray(new Class[0]));
        }
        // a controller is created on its first request, so one whose services are missing fails
        // alone instead of stopping the others
        Set<String> controllerNames = new HashSet<>();
        controllers.forEach(controller -> controllerNames.add(controller.getName()));
        web.addBeanFactoryPostProcessor(factory -> {
            for (String name : factory.getBeanDefinitionNames()) {
                BeanDefinition definition = factory.getBeanDefinition(name);
                if (controllerNames.contains(definition.getBeanClassName())) {
                    definition.setLazyInit(true);
                }
            }
        });
        tomcat = new Tomcat();
        File base = Files.createTempDirectory("host").toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // as on the platform: the web app at /webroot, its decision servlet at /decision/*, so that a
        // request's path info is the controller path
        Context context = tomcat.addContext("/webroot", base.getAbsolutePath());
        Wrapper servlet = Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(web));
        servlet.setAsyncSupported(true);
        servlet.setLoadOnStartup(1);
        servlet.setMultipartConfigElement(new MultipartConfigElement(base.getAbsolutePath()));
        context.addServletMappingDecoded("/decision/*", "dispatcher");
        FilterDef login = new FilterDef();
        login.setFilterName("login");
        login.setFilter(new BasicLogin());
        login.setAsyncSupported("true");
        context.addFilterDef(login);
        FilterMap everything = new FilterMap();
        everything.setFilterName("login");
        everything.addURLPattern("/*");
        context.addFilterMap(everything);
        FilterDef embed = new FilterDef();
        embed.setFilterName("embedFilters");
        embed.setFilter(new EmbedFilters(extensions));
        embed.setAsyncSupported("true");
        context.addFilterDef(embed);
        FilterMap embedAfterLogin = new FilterMap();
        embedAfterLogin.setFilterName("embedFilters");
        embedAfterLogin.addURLPattern("/*");
        context.addFilterMap(embedAfterLogin);
        FilterDef preHandle = new FilterDef();
        preHandle.setFilterName("preHandle");
        preHandle.setFilter(new PreHandle(extensions));
        preHandle.setAsyncSupported("true");
        context.addFilterDef(preHandle);
        FilterMap afterLogin = new FilterMap();
        afterLogin.setFilterName("preHandle");
        afterLogin.addURLPattern("/*");
        context.addFilterMap(afterLogin);
        HostWebResources.serve(context, extensions);
        tomcat.start();
    }

    public int port() {
        return tomcat.getConnector().getLocalPort();
    }

    public List<Object> extensions() {
        return extensions;
    }

    /**
     * The classes of plugin.xml that could not be created.
     */
    public List<String> failed() {
        return failed;
    }

    public void stop() {
        if (loadWatch != null) {
            loadWatch.shutdownNow();
        }
        for (PluginTrigger trigger : triggers) {
            try {
                trigger.close();
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
        triggers.clear();
        try {
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * The platform's load monitor: every second the heap in use, as a share of host.load.memory
     * bytes (by default the JVM's maximum heap), gives the load level: LOW under 50%, MEDIUM under
     * 75%, HIGH under 90%, EXTREME from there. The first level and each change are fired as
     * LoadEvent.NOTIFICATION to the plug-in's listeners.
     */
    private void watchLoad() {
        loadWatch = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "host-load-monitor");
            thread.setDaemon(true);
            return thread;
        });
        loadWatch.scheduleWithFixedDelay(() -> {
            Runtime runtime = Runtime.getRuntime();
            double share = (double) (runtime.totalMemory() - runtime.freeMemory())
                    / Long.getLong("host.load.memory", runtime.maxMemory());
            LoadLevel level = share < 0.5 ? LoadLevel.LOW : share < 0.75 ? LoadLevel.MEDIUM
                    : share < 0.9 ? LoadLevel.HIGH : LoadLevel.EXTREME;
            if (level != loadLevel) {
                loadLevel = level;
                try {
                    EventDispatcher.fire(LoadEvent.NOTIFICATION, new LoadLevelWrapper(level));
                } catch (RuntimeException | LinkageError e) {
                    FineLoggerFactory.getLogger().error("[HostStart] load event listener failed", e);
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    /**
     * The platform's log-in, as HTTP Basic authentication against its users, or the token cookie
     * of a log-in that the platform made (DecisionLoginServiceProvider.login): a request with valid
     * credentials or a live token runs as that user (getRemoteUser); any other runs without a user.
     */
    static class BasicLogin implements Filter {

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            String userName = tokenUser((HttpServletRequest) request);
            if (userName == null && header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
                if (credentials.length == 2 && DecisionServiceManager.getInstance()
                        .getService(DecisionUserServiceProvider.class).checkPassword(credentials[0], credentials[1])) {
                    userName = credentials[0];
                }
            }
            if (userName != null) {
                String user = userName;
                request = new HttpServletRequestWrapper((HttpServletRequest) request) {
                    @Override
                    public String getRemoteUser() {
                        return user;
                    }

                    @Override
                    public Principal getUserPrincipal() {
                        return () -> user;
                    }
                };
            }
            chain.doFilter(request, response);
        }

        /**
         * The user of the request's login token (the fine_auth_token cookie that the platform's
         * log-in sets), while that login lasts and the user is enabled; null otherwise.
         */
        private static String tokenUser(HttpServletRequest request) {
            if (request.getCookies() == null) {
                return null;
            }
            for (Cookie cookie : request.getCookies()) {
                if (DecisionLoginServiceProvider.TOKEN.equals(cookie.getName())) {
                    String userName = DecisionServiceManager.getInstance().getService(DecisionLoginServiceProvider.class)
                            .getUserNameFromToken(cookie.getValue());
                    try {
                        User user = userName == null ? null : DecisionServiceManager
                                .getInstance().getService(DecisionUserServiceProvider.class).getUserByUserName(userName);
                        if (user != null && user.isEnable()) {
                            return userName;
                        }
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error(e.getMessage(), e);
                    }
                }
            }
            return null;
        }
    }

    /**
     * The platform's request pre-handling: every pre-handle provider of the plug-in that accepts a
     * request runs before it is handled, and one that answers false ends it.
     */
    static class PreHandle implements Filter {

        private final List<Object> extensions;

        PreHandle(List<Object> extensions) {
            this.extensions = extensions;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            for (Object extension : extensions) {
                if (extension instanceof AbstractRequestPreHandleProvider) {
                    AbstractRequestPreHandleProvider provider = (AbstractRequestPreHandleProvider) extension;
                    if (provider.accept((HttpServletRequest) request)
                            && !provider.preHandle((HttpServletRequest) request, (HttpServletResponse) response)) {
                        return;
                    }
                }
            }
            chain.doFilter(request, new OwnBody((HttpServletResponse) response));
        }
    }

    /**
     * The platform's embed request filters: the plug-in's embed request filter providers, chained
     * in plugin.xml's order after the log-in and before the pre-handling; each one passes the
     * request on through the chain it is given, or answers it itself.
     */
    static class EmbedFilters implements Filter {

        private final List<AbstractEmbedRequestFilterProvider> filters = new ArrayList<>();

        EmbedFilters(List<Object> extensions) {
            for (Object extension : extensions) {
                if (extension instanceof AbstractEmbedRequestFilterProvider) {
                    filters.add((AbstractEmbedRequestFilterProvider) extension);
                }
            }
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            filter(0, request, response, chain);
        }

        private void filter(int index, ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            if (index == filters.size()) {
                chain.doFilter(request, response);
            } else {
                filters.get(index).doFilter((HttpServletRequest) request, (HttpServletResponse) response,
                        (next, nextResponse) -> filter(index + 1, next, nextResponse, chain));
            }
        }
    }

    /**
     * The response as the handlers get it, noting whether a handler wrote body bytes itself.
     */
    static class OwnBody extends HttpServletResponseWrapper {

        private boolean written;

        private ServletOutputStream out;

        OwnBody(HttpServletResponse response) {
            super(response);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (out == null) {
                ServletOutputStream target = super.getOutputStream();
                out = new ServletOutputStream() {
                    @Override
                    public boolean isReady() {
                        return target.isReady();
                    }

                    @Override
                    public void setWriteListener(WriteListener listener) {
                        target.setWriteListener(listener);
                    }

                    @Override
                    public void write(int b) throws IOException {
                        written = true;
                        target.write(b);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        written |= len > 0;
                        target.write(b, off, len);
                    }

                    @Override
                    public void flush() throws IOException {
                        target.flush();
                    }

                    @Override
                    public void close() throws IOException {
                        target.close();
                    }
                };
            }
            return out;
        }
    }

    @EnableWebMvc
    public static class WebConfig {

        /**
         * Parts are parsed only when a handler asks for them (a MultipartFile argument), so that a
         * controller that reads the multipart body itself (the voice upload) finds it unread.
         */
        @Bean
        public MultipartResolver multipartResolver() {
            StandardServletMultipartResolver resolver = new StandardServletMultipartResolver();
            resolver.setResolveLazily(true);
            return resolver;
        }

        /**
         * The platform's log-in check: a handler that does not say that it needs no log-in
         * (LoginStatusChecker required = false, on the method or its class) answers 401 to a request
         * without a logged-in user.
         */
        @Bean
        public WebMvcConfigurer platformLogin() {
            return new WebMvcConfigurer() {
                @Override
                public void addInterceptors(InterceptorRegistry registry) {
                    registry.addInterceptor(new HandlerInterceptor() {
                        @Override
                        public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
                            if (!(handler instanceof HandlerMethod) || request.getRemoteUser() != null) {
                                return true;
                            }
                            HandlerMethod method = (HandlerMethod) handler;
                            LoginStatusChecker checker = method.getMethodAnnotation(LoginStatusChecker.class);
                            if (checker == null) {
                                checker = method.getBeanType().getAnnotation(LoginStatusChecker.class);
                            }
                            if (checker != null && !checker.required()) {
                                return true;
                            }
                            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "log-in required");
                            return false;
                        }
                    });
                }
            };
        }

        /**
         * The platform writes text as UTF-8, also where the content type names no charset (the
         * events of a text/event-stream).
         */
        @Bean
        public WebMvcConfigurer utf8Text() {
            return new WebMvcConfigurer() {
                @Override
                public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
                    for (HttpMessageConverter<?> converter : converters) {
                        if (converter instanceof StringHttpMessageConverter) {
                            ((StringHttpMessageConverter) converter).setDefaultCharset(StandardCharsets.UTF_8);
                        }
                    }
                }
            };
        }

        /**
         * As on the platform, a handler that wrote its own body (a download) and then answers a
         * Response gets nothing more written: the Response is dropped there instead of being
         * appended as JSON. One that wrote nothing (an error before the download) has it written.
         */
        @Bean
        public static BeanPostProcessor ownBodyResponses() {
            return new BeanPostProcessor() {
                @Override
                public Object postProcessAfterInitialization(Object bean, String name) {
                    if (bean instanceof RequestMappingHandlerAdapter) {
                        RequestMappingHandlerAdapter adapter =
                                (RequestMappingHandlerAdapter) bean;
                        HandlerMethodReturnValueHandlerComposite others =
                                new HandlerMethodReturnValueHandlerComposite()
                                        .addHandlers(adapter.getReturnValueHandlers());
                        List<HandlerMethodReturnValueHandler> handlers = new ArrayList<>();
                        handlers.add(new HandlerMethodReturnValueHandler() {
                            @Override
                            public boolean supportsReturnType(MethodParameter returnType) {
                                return Response.class.isAssignableFrom(returnType.getParameterType());
                            }

                            @Override
                            public void handleReturnValue(Object value, MethodParameter returnType,
                                                          ModelAndViewContainer container,
                                                          NativeWebRequest request) throws Exception {
                                OwnBody response = request.getNativeResponse(OwnBody.class);
                                if (response != null && response.written) {
                                    container.setRequestHandled(true);
                                } else {
                                    others.handleReturnValue(value, returnType, container, request);
                                }
                            }
                        });
                        handlers.addAll(adapter.getReturnValueHandlers());
                        adapter.setReturnValueHandlers(handlers);
                    }
                    return bean;
                }
            };
        }

        /**
         * The platform's path variables: a parameter marked FinePathVariable gets the value of the
         * request path's template variable of that name.
         */
        @Bean
        public WebMvcConfigurer finePathVariables() {
            return new WebMvcConfigurer() {
                @Override
                public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
                    resolvers.add(new HandlerMethodArgumentResolver() {
                        @Override
                        public boolean supportsParameter(MethodParameter parameter) {
                            return parameter.hasParameterAnnotation(FinePathVariable.class);
                        }

                        @Override
                        public Object resolveArgument(MethodParameter parameter,
                                                      ModelAndViewContainer container,
                                                      NativeWebRequest request,
                                                      WebDataBinderFactory binderFactory) throws Exception {
                            String name = parameter.getParameterAnnotation(FinePathVariable.class).value();
                            Map<?, ?> variables = (Map<?, ?>) request.getAttribute(
                                    HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE,
                                    RequestAttributes.SCOPE_REQUEST);
                            Object value = variables == null ? null : variables.get(name.isEmpty() ? parameter.getParameterName() : name);
                            return binderFactory == null ? value
                                    : binderFactory.createBinder(request, null, name).convertIfNecessary(value, parameter.getParameterType(), parameter);
                        }
                    });
                }
            };
        }
    }
}
