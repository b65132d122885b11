/*
 * Moves files between a browser and the PakBusUtility held on the logged-in user. A GET streams
 * one named file from the utility as a download, and a POST hands each part of a multipart upload
 * to the utility. Both methods check data source permission and return without output when no
 * PakBusUtility is attached to the user.
 */
package com.tallaren.mango.pakbus.web;

import com.tallaren.mango.pakbus.dwr.PakBusUtility;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet to provide for uploading and downloading files to a logger with a
 * pakbus data source.
 * 
 */
public class PakBusLoggerFileServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private final Log LOG = LogFactory.getLog(PakBusLoggerFileServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	    throws IOException {
	// A request with no logged-in user gets an empty response rather than an error.
	User user = Common.getUser(req);
	if (user != null) {
	    Permissions.ensureDataSourcePermission(user);

	    PakBusUtility utility = user.getTestingUtility(PakBusUtility.class);

	    if (utility == null) {
		return;
	    }

	    String path = req.getPathInfo();
	    // Drops the leading slash of the path after the servlet mapping, so a request for
	    // /pakbus-files/data.dat yields data.dat.
	    String filename = path.substring(1);

	    ByteArrayOutputStream baos = utility.getFileStream(filename);
	    // When the utility returns null, nothing is written and the response stays empty.
	    if (baos != null) {
		resp.addHeader("Content-Type", "application/octet-stream");
		resp.addHeader("Content-disposition", "attachment; filename=" + filename);

		resp.getOutputStream().write(baos.toByteArray());
	    }
	}
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws IOException {
	if (ServletFileUpload.isMultipartContent(request)) {

	    User user = Common.getUser(request);
	    Permissions.ensureDataSourcePermission(user);

	    // Create a factory for disk-based file items
	    DiskFileItemFactory factory = new DiskFileItemFactory();

	    // Create a new file upload handler 
	    ServletFileUpload upload = new ServletFileUpload(factory);

	    // Parse the request
	    List<FileItem> items;
	    try {
		items = upload.parseRequest(request);
	    } catch (Exception e) {
		throw new RuntimeException(e);
	    }

	    // The request is parsed before the utility is looked up, so the body is consumed even when
	    // no upload follows.
	    PakBusUtility utility = user.getTestingUtility(PakBusUtility.class);
	    if (utility == null) {
		return;
	    }

	    for (FileItem item : items) {
		// Each item is tried on its own: a failure is logged and queued as a message on the
		// utility, and the loop goes on to the next item.
		try {
		    utility.uploadFile(item.getName(), item.getInputStream());
		} catch (Exception e) {
		    LOG.error(e.getMessage(), e);
		    utility.getErrorMessages().add(new TranslatableMessage("common.default", e.getMessage()));
		}
	    }

	}
    }

}
