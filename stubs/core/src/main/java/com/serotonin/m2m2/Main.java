package com.serotonin.m2m2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.serotonin.json.JsonReader;
import com.serotonin.m2m2.db.DatabaseProxy;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.DataPointTagsDao;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.module.Module;
import com.serotonin.m2m2.module.ModuleElementDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.RuntimeManagerDefinition;
import com.serotonin.m2m2.module.PermissionDefinition;
import com.serotonin.m2m2.module.PurgeDefinition;
import com.serotonin.timer.CronTimerTrigger;
import com.serotonin.timer.TimerTask;
import com.serotonin.m2m2.rt.maint.BackgroundProcessing;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.BasicAuthFilter;
import com.serotonin.m2m2.web.WebServer;
import com.serotonin.provider.Providers;
import com.tallaren.mango.spring.components.TokenAuthenticationService;
import com.tallaren.mango.spring.components.executors.MangoExecutors;
import com.serotonin.m2m2.rt.RuntimeManager;
import com.serotonin.m2m2.rt.event.EventManager;
import com.serotonin.m2m2.web.dwr.emport.ConfigurationEmport;

/**
 * Stand-in core: the program's start. Arguments: the home folder (MA_HOME, with the core's settings in
 * env.properties and the database under databases/) and the JSON start-up configuration.
 */
public class Main {
    private static final String GUID_SETTING = "guid";
    private static WebServer webServer;
    private static int port;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Main <home folder> <configuration.json>");
            System.exit(1);
        }
        start(new File(args[0]), new File(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(Main::stop));
    }

    public static synchronized void start(File home, File config) throws Exception {
        home.mkdirs();
        Common.timer.init();
        Common.MA_HOME = home.getAbsolutePath();
        Common.envProps = new EnvProperties(new File(home, "env.properties"));
        Common.databaseProxy = new DatabaseProxy();

        List<Class<?>> springClasses = loadModules();
        List<Class<?>> runtimeClasses = springClasses.stream()
                .filter(c -> AnnotatedElementUtils.hasAnnotation(c, Repository.class)
                        || AnnotatedElementUtils.hasAnnotation(c, Configuration.class))
                .collect(Collectors.toList());
        List<Class<?>> restClasses = new ArrayList<>(springClasses);
        restClasses.removeAll(runtimeClasses);
        boolean install = Common.databaseProxy.isNewInstall();
        for (ModuleElementDefinition def : ModuleRegistry.getDefinitions(ModuleElementDefinition.class))
            def.preInitialize(install, false);

        Common.databaseProxy.initialize();
        for (PermissionDefinition def : ModuleRegistry.getDefinitions(PermissionDefinition.class))
            if (SystemSettingsDao.instance.getValue(def.getPermissionTypeName()) == null && def.getDefaultGroups() != null)
                SystemSettingsDao.instance.setValue(def.getPermissionTypeName(), String.join(",", def.getDefaultGroups()));
        UserDao.instance.clearCache();
        Common.eventManager = new EventManager();
        Common.runtimeManager = new RuntimeManager();
        createRuntimeContext(runtimeClasses);
        importConfiguration(new ObjectMapper().readTree(config));
        ProcessResult imported = ConfigurationEmport.importConfiguration(
                new JsonReader(Common.JSON_CONTEXT, Files.readString(config.toPath())).inflate().toJsonObject());
        for (ProcessMessage m : imported.getMessages())
            System.out.println("Import: " + m.getGenericMessage().translate(Common.getTranslations()));
        importPointInput(new ObjectMapper().readTree(config));
        startRuntime();
        Common.runtimeManager.initialize();

        webServer = new WebServer();
        port = webServer.start(Common.envProps.getString("web.host", "127.0.0.1"),
                Common.envProps.getInt("web.port", 8080), restClasses);
        System.out.println("Serving HTTP on http://" + Common.envProps.getString("web.host", "127.0.0.1") + ":" + port);
    }

    public static synchronized void stop() {
        List<RuntimeManagerDefinition> managers = runtimeManagers();
        Collections.reverse(managers);
        for (RuntimeManagerDefinition def : managers)
            try {
                def.terminate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        try {
            if (webServer != null)
                webServer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webServer = null;
        if (Common.runtimeManager != null)
            Common.runtimeManager.terminate();
        Common.timer.cancel();
        if (Common.runtimeContext != null)
            Common.runtimeContext.close();
        Common.runtimeContext = null;
        if (Common.backgroundProcessing != null)
            Common.backgroundProcessing.terminate();
        Common.backgroundProcessing = null;
        if (Common.databaseProxy != null)
            Common.databaseProxy.terminate();
        Common.databaseProxy = null;
        ModuleRegistry.clear();
    }

    private static void createRuntimeContext(List<Class<?>> runtimeClasses) {
        Common.backgroundProcessing = new BackgroundProcessing();
        AnnotationConfigApplicationContext runtime = new AnnotationConfigApplicationContext();
        runtime.setBeanNameGenerator(FullyQualifiedAnnotationBeanNameGenerator.INSTANCE);
        runtimeClasses.forEach(runtime::register);
        runtime.registerBean("executorService", ExecutorService.class, () -> Executors.newCachedThreadPool(daemon()),
                bd -> {
                    bd.setPrimary(true);
                    bd.setDestroyMethodName("shutdownNow");
                });
        runtime.registerBean("scheduledExecutorService", ScheduledExecutorService.class,
                () -> Executors.newScheduledThreadPool(4, daemon()), bd -> bd.setDestroyMethodName("shutdownNow"));
        runtime.registerBean(MangoExecutors.class, () -> new MangoExecutors(runtime.getBean(ExecutorService.class)));
        runtime.registerBean(TokenAuthenticationService.class);
        runtime.refresh();
        Common.runtimeContext = runtime;
    }

    /**
     * Registers this installation's GUID (made on the first start), initializes the runtime managers by their
     * priority and schedules the daily purge (at 3:00) of the modules' PurgeDefinitions.
     */
    private static void startRuntime() {
        String guid = SystemSettingsDao.instance.getValue(GUID_SETTING);
        if (guid == null)
            SystemSettingsDao.instance.setValue(GUID_SETTING, guid = UUID.randomUUID().toString());
        final String coreGuid = guid;
        Providers.add(ICoreLicense.class, () -> coreGuid);
        System.out.println("Installation GUID " + guid);

        for (RuntimeManagerDefinition def : runtimeManagers()) {
            def.initialize(false);
            System.out.println("Started runtime manager " + def.getClass().getSimpleName());
        }
        try {
            Common.timer.schedule(new TimerTask(new CronTimerTrigger("0 0 3 * * ?"), "Purge") {
                @Override
                public void run(long runtime) {
                    for (PurgeDefinition def : ModuleRegistry.getDefinitions(PurgeDefinition.class))
                        def.execute(runtime);
                }
            });
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<RuntimeManagerDefinition> runtimeManagers() {
        List<RuntimeManagerDefinition> managers = ModuleRegistry.getDefinitions(RuntimeManagerDefinition.class);
        managers.sort(Comparator.comparingInt(RuntimeManagerDefinition::getInitializationPriority));
        return managers;
    }

    private static ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * The tags of the configuration's data points ("tags": {key: value}) and, as stand-in input, their stored
     * values ("pointValues": [[minutes from now, value], ...]), saved in the point value store.
     */
    private static void importPointInput(JsonNode config) {
        int count = 0;
        for (JsonNode p : config.path("dataPoints")) {
            DataPointVO vo = DataPointDao.getInstance().getByXid(p.path("xid").asText());
            if (vo == null)
                continue;
            if (p.has("tags")) {
                Map<String, String> tags = new LinkedHashMap<>();
                p.path("tags").fields().forEachRemaining(e -> tags.put(e.getKey(), e.getValue().asText()));
                DataPointTagsDao.getInstance().saveTags(vo.getId(), tags);
            }
            long now = System.currentTimeMillis() / 60000 * 60000;
            for (JsonNode v : p.path("pointValues")) {
                DataValue value = DataValue.stringToValue(v.get(1).asText(), vo.getPointLocator().getDataTypeId());
                Common.databaseProxy.newPointValueDao().savePointValueSync(vo.getId(),
                        new PointValueTime(value, now + v.get(0).asLong() * 60000), null);
                count++;
            }
        }
        if (count > 0)
            System.out.println("Stored " + count + " point values of the configuration");
    }

    /** The port the web server listens on. */
    public static int getPort() {
        return port;
    }

    /**
     * Finds every module.properties on the class path, makes a module for each and registers the concrete
     * definitions among its own classes. Returns the modules' Spring components: the repositories and configurations
     * go in the runtime context, the others in the REST context.
     */
    private static List<Class<?>> loadModules() throws Exception {
        List<Class<?>> springClasses = new ArrayList<>();
        Enumeration<URL> urls = Main.class.getClassLoader().getResources("module.properties");
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            Properties props = new Properties();
            try (InputStream in = url.openStream()) {
                props.load(in);
            }
            Module module = new Module(props.getProperty("name"), props.getProperty("version"));
            for (String className : classNames(url)) {
                Class<?> cls = Class.forName(className, false, Main.class.getClassLoader());
                if (Modifier.isAbstract(cls.getModifiers()) || cls.isInterface() || cls.isMemberClass()
                        && !Modifier.isStatic(cls.getModifiers()))
                    continue;
                if (ModuleElementDefinition.class.isAssignableFrom(cls) && !cls.isAnonymousClass())
                    module.addDefinition((ModuleElementDefinition) cls.getDeclaredConstructor().newInstance());
                else if (AnnotatedElementUtils.hasAnnotation(cls, Component.class))
                    springClasses.add(cls);
            }
            installWebFiles(url, module);
            ModuleRegistry.addModule(module);
            System.out.println("Loaded module " + module + ": " + module.getDefinitions().stream()
                    .map(d -> d.getClass().getSimpleName()).collect(Collectors.joining(", ")));
        }
        return springClasses;
    }

    /** Copies the module's web/ files (beside its module.properties) to its folder in the home folder, once. */
    private static void installWebFiles(URL moduleProperties, Module module) throws IOException {
        String base = moduleProperties.toString();
        base = base.substring(0, base.length() - "module.properties".length());
        for (String name : resourceNames(moduleProperties))
            if (name.startsWith("web/") && !name.endsWith("/")) {
                Path target = module.modulePath().resolve(name);
                if (!Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = new URL(base + name).openStream()) {
                        Files.copy(in, target);
                    }
                }
            }
    }

    /** The classes beside a module.properties, in its folder or its jar. */
    private static List<String> classNames(URL moduleProperties) throws IOException {
        List<String> names = new ArrayList<>();
        for (String n : resourceNames(moduleProperties))
            if (n.endsWith(".class"))
                names.add(n.substring(0, n.length() - 6).replace('/', '.'));
        return names;
    }

    /** The files beside a module.properties (paths with '/'), in its folder or its jar. */
    private static List<String> resourceNames(URL moduleProperties) throws IOException {
        List<String> names = new ArrayList<>();
        if ("jar".equals(moduleProperties.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) moduleProperties.openConnection()).getJarFile()) {
                jar.stream().forEach(e -> names.add(e.getName()));
            }
        } else {
            Path root;
            try {
                root = Paths.get(moduleProperties.toURI()).getParent();
            } catch (Exception e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(Files::isRegularFile)
                        .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        }
        return names;
    }

    /** Imports the users and system settings of the start-up configuration. */
    private static void importConfiguration(JsonNode config) {
        for (JsonNode u : config.path("users")) {
            User user = new User();
            user.setUsername(u.path("username").asText());
            user.setPassword(BasicAuthFilter.ENCODER.encode(u.path("password").asText()));
            user.setEmail(u.path("email").asText(null));
            user.setName(u.path("name").asText(null));
            user.setPermissions(u.path("permissions").asText(""));
            user.setDisabled(u.path("disabled").asBoolean(false));
            user.setTimezone(u.path("timezone").asText(null));
            UserDao.instance.saveUser(user);
        }
        Map<String, Object> settings = new ObjectMapper().convertValue(config.path("systemSettings"),
                new TypeReference<LinkedHashMap<String, Object>>() {});
        if (settings == null)
            settings = new LinkedHashMap<>();
        ProcessResult result = new ProcessResult();
        SystemSettingsDao.instance.validate(settings, result);
        for (ProcessMessage m : result.getMessages()) {
            System.out.println("System setting " + m.getContextKey() + " not imported: "
                    + m.getContextualMessage().translate(Common.getTranslations()));
            settings.remove(m.getContextKey());
        }
        SystemSettingsDao.instance.updateSettings(settings);
        System.out.println("Imported " + config.path("users").size() + " users and "
                + config.path("systemSettings").size() + " system settings");
    }
}
