package com.serotonin.m2m2.web.dwr;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonWriter;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.db.dao.PublisherDao;
import com.serotonin.m2m2.module.DataSourceDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.PublisherDefinition;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.vo.publish.PublisherVO;

/**
 * Stand-in core for the edit pages' selection: {@code GET /data_source_edit.shtm?dsid=<id>} (or
 * {@code ?typeName=<type>} for a new one) selects the data source that the user's edit DWR calls work on,
 * {@code /publisher_edit.shtm?pid=<id>} (or {@code ?typeName=}) the publisher. Answers the selected object's JSON.
 */
public class EditSelectionServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        User user = Common.getHttpUser();
        if (user == null) {
            res.setHeader("WWW-Authenticate", "Basic realm=\"platform\"");
            DwrServlet.answer(res, HttpServletResponse.SC_UNAUTHORIZED, "Login required");
            return;
        }
        if (!Permissions.hasDataSourcePermission(user)) {
            DwrServlet.answer(res, HttpServletResponse.SC_FORBIDDEN, "Admin permission required");
            return;
        }
        String type = req.getParameter("typeName");
        Object selected;
        if (req.getServletPath().startsWith("/data_source_edit")) {
            DataSourceVO<?> ds = null;
            if (req.getParameter("dsid") != null)
                ds = DataSourceDao.getInstance().get(Integer.parseInt(req.getParameter("dsid")));
            else if (ModuleRegistry.getDataSourceDefinition(type) != null) {
                DataSourceDefinition def = ModuleRegistry.getDataSourceDefinition(type);
                ds = def.baseCreateDataSourceVO();
                ds.setXid(DataSourceDao.getInstance().generateUniqueXid());
            }
            user.setEditDataSource(ds);
            selected = ds;
        } else {
            PublisherVO<?> p = null;
            if (req.getParameter("pid") != null)
                p = PublisherDao.getInstance().getPublisher(Integer.parseInt(req.getParameter("pid")));
            else if (ModuleRegistry.getPublisherDefinition(type) != null) {
                PublisherDefinition def = ModuleRegistry.getPublisherDefinition(type);
                p = def.baseCreatePublisherVO();
                p.setXid(PublisherDao.getInstance().generateUniqueXid());
            }
            user.setEditPublisher(p);
            selected = p;
        }
        if (selected == null) {
            DwrServlet.answer(res, HttpServletResponse.SC_NOT_FOUND, "Nothing to edit for " + req.getQueryString());
            return;
        }
        res.setContentType("application/json;charset=UTF-8");
        try {
            res.getWriter().write(JsonWriter.toText(JsonWriter.toJsonValue(selected), true));
        } catch (JsonException e) {
            throw new IOException(e);
        }
    }
}
