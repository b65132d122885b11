package com.serotonin.m2m2.web.dwr;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.module.DataSourceDefinition;
import com.serotonin.m2m2.module.DwrConversionDefinition;
import com.serotonin.m2m2.module.DwrDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.PublisherDefinition;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.serotonin.m2m2.web.dwr.util.DwrPermission;
import com.serotonin.m2m2.web.mvc.rest.RestConfiguration;

/**
 * Stand-in core for the legacy DWR calls: {@code POST /dwr/<ClassSimpleName>/<method>} with a JSON array of
 * the arguments calls the {@code @DwrPermission} method of a registered DWR class (of the data source,
 * publisher and DWR definitions) and answers the JSON of its result.
 */
public class DwrServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(DwrServlet.class);
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    private final ObjectMapper mapper = RestConfiguration.MAPPER.copy().registerModule(DwrConversionDefinition.jacksonModule());

    private static Class<?> dwrClass(String simpleName) {
        for (DataSourceDefinition def : ModuleRegistry.getDefinitions(DataSourceDefinition.class))
            if (def.getDwrClass() != null && def.getDwrClass().getSimpleName().equals(simpleName))
                return def.getDwrClass();
        for (PublisherDefinition def : ModuleRegistry.getDefinitions(PublisherDefinition.class))
            if (def.getDwrClass() != null && def.getDwrClass().getSimpleName().equals(simpleName))
                return def.getDwrClass();
        for (DwrDefinition def : ModuleRegistry.getDefinitions(DwrDefinition.class))
            if (def.getDwrClass().getSimpleName().equals(simpleName))
                return def.getDwrClass();
        return null;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String[] path = req.getPathInfo() == null ? new String[0] : req.getPathInfo().substring(1).split("/");
        Class<?> cls = path.length == 2 ? dwrClass(path[0]) : null;
        JsonNode args = RestConfiguration.MAPPER.readTree(req.getInputStream());
        int count = args == null || !args.isArray() ? 0 : args.size();
        Method method = null;
        if (cls != null)
            for (Method m : cls.getMethods())
                if (m.getName().equals(path[1]) && m.getParameterCount() == count
                        && m.isAnnotationPresent(DwrPermission.class))
                    method = m;
        if (method == null) {
            answer(res, HttpServletResponse.SC_NOT_FOUND, "No DWR method " + req.getPathInfo() + " of " + count + " arguments");
            return;
        }
        DwrPermission permission = method.getAnnotation(DwrPermission.class);
        User user = Common.getHttpUser();
        if (!permission.anonymous() && user == null) {
            res.setHeader("WWW-Authenticate", "Basic realm=\"platform\"");
            answer(res, HttpServletResponse.SC_UNAUTHORIZED, "Login required");
            return;
        }
        if (permission.admin() && !user.isAdmin()) {
            answer(res, HttpServletResponse.SC_FORBIDDEN, "Admin permission required");
            return;
        }
        Object[] values = new Object[count];
        try {
            for (int i = 0; i < count; i++)
                values[i] = RestConfiguration.MAPPER.convertValue(args.get(i),
                        RestConfiguration.MAPPER.constructType(method.getGenericParameterTypes()[i]));
        } catch (IllegalArgumentException e) {
            answer(res, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        try {
            Object instance = instances.computeIfAbsent(cls, c -> {
                try {
                    return c.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            Object result = method.invoke(instance, values);
            res.setContentType("application/json;charset=UTF-8");
            mapper.writeValue(res.getOutputStream(), result);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof PermissionException)
                answer(res, HttpServletResponse.SC_FORBIDDEN,
                        ((PermissionException) t).getTranslatableMessage().translate(Common.getTranslations()));
            else {
                LOG.warn("DWR call " + req.getPathInfo() + " failed", t);
                answer(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(t));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void answer(HttpServletResponse res, int status, String message) throws IOException {
        res.setStatus(status);
        res.setContentType("application/json;charset=UTF-8");
        RestConfiguration.MAPPER.writeValue(res.getOutputStream(), Collections.singletonMap("message", message));
    }
}
