/*
 * Renders the admin charset page: the shared header, a note when the request marks the
 * configuration directory as not set up, then a Struts form posting to /charset, and the shared
 * footer. The form holds one table row per charset entry taken from request attributes. Each row
 * has a radio button for the default charset and a checkbox for whether the charset is displayed.
 * Below the rows come a select-all control, Save and Restore buttons, and a cancel button. The
 * three tag pools are created in _jspInit and released in _jspDestroy. The two render helpers
 * return true when their tag asks to skip the page, and _jspService then returns at once.
 */
package org.apache.jsp.admin;

import com.lv2000.rep2excel.admin.charset.CharsetEntry;
import com.lv2000.rep2excel.admin.PageTemplate;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspFactory;

/**
 * Servlet for the page; HttpJspBase calls _jspInit once, _jspService per request and _jspDestroy
 * at shutdown.
 */
public final class charset_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * One pool per tag kind, so tag handler objects are borrowed and returned across requests
   * instead of built for each one.
   */
  private org.apache.jasper.runtime.TagHandlerPool formTagPool;
  private org.apache.jasper.runtime.TagHandlerPool errorsTagPool;
  private org.apache.jasper.runtime.TagHandlerPool cancelTagPool;

  /**
   * Volatile so the double-checked locking in the two getters below publishes a fully built object
   * to other threads.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Fetched lazily on first call and then cached; the second null check inside the lock stops two
   * threads that raced past the first check from both assigning.
   */
  public javax.el.ExpressionFactory _jsp_getExpressionFactory() {
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  /**
   * Same lazy double-checked pattern; every finally block that releases a tag calls this, so it is
   * first built during the first tag release.
   */
  public org.apache.tomcat.InstanceManager _jsp_getInstanceManager() {
    if (_jsp_instancemanager == null) {
      synchronized (this) {
        if (_jsp_instancemanager == null) {
          _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  /**
   * Must run before any request, since _jspService and the helpers read these pools without a null
   * check.
   */
  public void _jspInit() {
    formTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    errorsTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    cancelTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    formTagPool.release();
    errorsTagPool.release();
    cancelTagPool.release();
  }

  /**
   * Writes the page in order through one buffered writer; any throwable is routed to the
   * page-exception handling below, and the page context is always released.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // Set before the page context and writer are obtained, so the writer encodes as UTF-8.
      response.setContentType("text/html; charset=UTF-8");
      // No error page, session required, 8192-byte buffer, autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
      PageTemplate.writeHeader(out, request , 0);
      out.write("\r\n\r\n<h3>Charset</h3>\r\n\r\n");
// Boolean.TRUE.equals yields false for a missing or non-Boolean attribute, so the note appears
// only when the attribute is exactly TRUE.
if(Boolean.TRUE.equals(request.getAttribute("configDirToBeSetup"))){ 
      out.write("\r\n<p><b>Note</b>: You have not setup the configuration directory. So the settings will not be saved to file.</p>\r\n");
 } 
      out.write("\r\n\r\n\r\n");
      //  html:form
      org.apache.struts.taglib.html.FormTag formTag = (org.apache.struts.taglib.html.FormTag) formTagPool.get(org.apache.struts.taglib.html.FormTag.class);
      boolean formTagReused = false;
      try {
        formTag.setPageContext(_jspx_page_context);
        formTag.setParent(null);
        formTag.setAction("/charset");
        int formEval = formTag.doStartTag();
        if (formEval != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          do {
            out.write("\r\n\t<font color='red'>");
            // Errors are rendered inside the form with formTag as parent; a true result means skip
            // the page, so the request ends here.
            if (renderErrors(formTag, _jspx_page_context))
              return;
            out.write("</font>\r\n");
            out.print(PageTemplate.sectionTitle("Charset"));
            out.write("\t\r\n<table border=\"1\" class=\"contentTable\">\r\n<tr>\r\n<td class=\"fieldName\">Default charset</td>\r\n<td class=\"fieldName\">Optional charset</td>\r\n<td class=\"fieldName\">Charset </td>\r\n<td class=\"fieldName\">Description </td>\r\n</tr>\r\n\r\n\r\n");

            	// Example: with defaultCharset "UTF-8", only the entry named "UTF-8" gets "
            	// checked " and the "Default" label; all other rows get empty strings.
            	String defaultCharset = (String) request.getAttribute("defaultCharset");
            	java.util.List charsetList = (java.util.List) request.getAttribute("charsetList");
            	// With no list, no charset rows are written, but the select-all row and buttons
            	// still render.
            	if(charsetList != null){
            		for(CharsetEntry entry : (List<CharsetEntry>)charsetList){
            			// Requires defaultCharset to be set whenever charsetList is.
            			boolean def = defaultCharset.equals(entry.getName());
            			
            			out.write("\r\n<tr>\r\n<td class=\"fieldContent\"> <input type=\"radio\" name=\"defaultcharset\" value=\"");
            			out.print(entry.getName() );
            			out.write('"');
            			out.write(' ');
            			out.print(def ? " checked " : "" );
            			out.write(" />");
            			out.print(def ? "Default" : "" );
            			// Every displayed checkbox shares the name displayedcharset, so a submit
            			// sends one value per checked row.
            			out.write(" </td>\r\n<td class=\"fieldContent\"> <input type=\"checkbox\" name=\"displayedcharset\" value=\"");
            			out.print(entry.getName() );
            			out.write('"');
            			out.write(' ');
            			out.write(' ');
            			out.print(entry.isDisplayed() ? " checked " : "" );
            			out.write(" /> </td>\r\n<td class=\"fieldContent\"> ");
            			out.print(entry.getName() );
            			out.write(" </td>\r\n<td class=\"fieldContent\"> ");
            			out.print(entry.getDescription() );
            			out.write(" </td>\r\n</tr>\r\n\t\t");

            		}
            	}
            	
            
            // Both submit buttons share the name "submit"; the value, "Save" or "Restore default
            // setting", tells the receiving action which was pressed.
            out.write("\r\n<tr>\r\n<td class=\"fieldContent\"> </td>\r\n<td class=\"fieldContent\" colspan=\"2\"><input type=\"checkbox\" id=\"ckall\" onclick=\"checkSelectAllBoxEvent('displayedcharset','ckall')\" />Select all </td>\r\n<td class=\"fieldContent\"> </td>\r\n</tr>\r\n\r\n<tr>\r\n<td class=\"fieldName\"> </td>\r\n<td class=\"fieldContent\"><input type=\"submit\" name=\"submit\" value=\"Save\"/></td>\r\n<td class=\"fieldContent\"><input type=\"submit\" name=\"submit\" value=\"");
            out.print("Restore default setting");
            out.write("\"/> </td>\r\n<td class=\"fieldContent\">");
            if (renderCancel(formTag, _jspx_page_context))
              return;
            out.write(" </td>\r\n</tr>\r\n</table>\r\n\t\t");
            // The body is written again only while doAfterBody returns EVAL_BODY_AGAIN.
            int evalDoAfterBody = formTag.doAfterBody();
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
        }
        // On SKIP_PAGE the footer is not written and the tag is not pooled; the finally block
        // releases it.
        if (formTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
          return;
        formTagPool.reuse(formTag);
        formTagReused = true;
      } finally {
        org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(formTag, _jsp_getInstanceManager(), formTagReused);
      }
      out.write("\r\n \r\n  \r\n");
      PageTemplate.writeFooter(out, request );
      out.write("\r\n  ");
    } catch (java.lang.Throwable t) {
      // A SkipPageException ends the page silently. Other errors flush the buffer if the response
      // is committed, or discard the partial output otherwise, and then go to handlePageException.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Renders html:errors for the "error" property as a child of the given tag; it returns true only
   * when doEndTag returns SKIP_PAGE.
   */
  private boolean renderErrors(javax.servlet.jsp.tagext.JspTag parentTag, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  html:errors
    org.apache.struts.taglib.html.ErrorsTag errorsTag = (org.apache.struts.taglib.html.ErrorsTag) errorsTagPool.get(org.apache.struts.taglib.html.ErrorsTag.class);
    boolean errorsTagReused = false;
    try {
      errorsTag.setPageContext(_jspx_page_context);
      errorsTag.setParent((javax.servlet.jsp.tagext.Tag) parentTag);
      errorsTag.setProperty("error");
      errorsTag.doStartTag();
      if (errorsTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
      errorsTagPool.reuse(errorsTag);
      errorsTagReused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(errorsTag, _jsp_getInstanceManager(), errorsTagReused);
    }
    return false;
  }

  /**
   * Renders html:cancel under the given tag with its default attributes; the true and false
   * results mean the same as in renderErrors.
   */
  private boolean renderCancel(javax.servlet.jsp.tagext.JspTag parentTag, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  html:cancel
    org.apache.struts.taglib.html.CancelTag cancelTag = (org.apache.struts.taglib.html.CancelTag) cancelTagPool.get(org.apache.struts.taglib.html.CancelTag.class);
    boolean cancelTagReused = false;
    try {
      cancelTag.setPageContext(_jspx_page_context);
      cancelTag.setParent((javax.servlet.jsp.tagext.Tag) parentTag);
      cancelTag.doStartTag();
      if (cancelTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
      cancelTagPool.reuse(cancelTag);
      cancelTagReused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(cancelTag, _jsp_getInstanceManager(), cancelTagReused);
    }
    return false;
  }
}
