/*
 * Serves Haystack operations over GET and POST. The authentication scheme runs first and may
 * answer the request itself. Otherwise the first path segment after the servlet path names an
 * operation, which is looked up in the Haystack server and then writes the response.
 */
package com.tallaren.mango.haystack.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.projecthaystack.server.HOp;
import org.projecthaystack.server.HServer;

public class HaystackServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;
   
   private HaystackAuthenticationScheme auth;
   private HServer db;
   
   public HaystackServlet(HaystackAuthenticationScheme auth, HServer db) {
       this.auth = auth;
       this.db = db;
   }

   public void doGet(HttpServletRequest req, HttpServletResponse res) 
   throws ServletException, IOException
   {
      if(auth.process(req, res)) {
          return;
      }
      
      onService("GET", req, res);
   }
   
   public void doPost(HttpServletRequest req, HttpServletResponse res)
   throws ServletException, IOException
   {
      if(auth.process(req, res)) {
          return;
      }
      
      onService("POST", req, res);
   }
   
   private void onService(String method, HttpServletRequest req, HttpServletResponse res) 
   throws ServletException, IOException {
       
       String path = req.getPathInfo();
       // An empty or root path redirects to the about operation, so for a servlet at /hs, both /hs
       // and /hs/ land on /hs/about.
       if (path == null || path.length() == 0 || path.equals("/"))
       {
          res.sendRedirect(req.getServletPath()+"/about");
          return;
       }
       
       // The name runs from after the leading slash to the next slash or the end: /read/x gives
       // read, and /about gives about.
       int slash = path.indexOf('/', 1);
       if (slash < 0) slash = path.length();
       String opName = path.substring(1, slash);
       HOp op = db.op(opName, false);
       if (op == null)
       {
          res.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
       }
       
       // Any failure of the operation is printed and rethrown wrapped in a ServletException,
       // leaving the container to produce the error response.
       try
       {
          op.onService(db, req, res);
       }
       catch (Exception e)
       {
          e.printStackTrace();
          throw new ServletException(e);
       }
   }
}
