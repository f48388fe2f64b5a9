/*
 * Renders the report conversion settings page: the header, any Struts errors, and a plain HTML
 * form posting to conversionParam.do, then the footer. Each radio button or checkbox is
 * pre-checked from a request attribute or from the AppConfig singleton. The request supplies
 * body-only, auto-close, file format, output file, four yes/no flags and the separator choice.
 * AppConfig supplies date order, page numbering and column adjustment. Struts submit and cancel
 * buttons close the form. The tag pools live from _jspInit to _jspDestroy. Each helper borrows one
 * tag, and a true result means the tag asked to skip the page, so _jspService stops.
 */
package org.apache.jsp.admin;

import com.lv2000.rep2excel.convert.runtime.AppConfig;
import com.lv2000.rep2excel.admin.PageTemplate;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspFactory;

/**
 * Servlet for the page; HttpJspBase drives _jspInit, _jspService per request and _jspDestroy.
 */
public final class conversionParam_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared by all instances; hands out and reclaims the PageContext for each request.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * One pool per tag kind; the helpers borrow from these pools and return the tags to them.
   */
  private org.apache.jasper.runtime.TagHandlerPool errorsTagPool;
  private org.apache.jasper.runtime.TagHandlerPool submitTagPool;
  private org.apache.jasper.runtime.TagHandlerPool cancelTagPool;

  /**
   * Volatile so the double-checked locking in the getters below publishes fully built objects to
   * other threads.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Built on first call and cached; the check inside the lock keeps racing threads from assigning
   * twice.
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
   * Same lazy pattern; the finally blocks in all three helpers call this when releasing tags.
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
   * Must run before the first request, since the helpers read these pools without a null check.
   */
  public void _jspInit() {
    errorsTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    submitTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    cancelTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    errorsTagPool.release();
    submitTagPool.release();
    cancelTagPool.release();
  }

  /**
   * Writes the page top to bottom through one buffered writer; each helper is checked for a skip
   * signal, and the page context is released in every case.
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
      // Set before the writer is obtained, so output is encoded as ISO-8859-1 rather than UTF-8 as
      // on the charset page.
      response.setContentType("text/html;charset=ISO-8859-1");
      // No error page, session required, 8192-byte buffer, autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n\r\n\r\n \r\n\r\n \r\n ");
      PageTemplate.writeHeader(out, request, 0);
      out.write("\r\n \r\n    <h3>Report To Excel Conversion Settings</h3>\r\n    \r\n    \r\n\t\t");
      // Errors are rendered outside any form, so the helper sets a null parent.
      if (renderErrors(_jspx_page_context))
        return;
      // A literal form tag rather than a Struts form tag, so only the submit and cancel buttons
      // below go through Struts.
      out.write("\r\n\t\t\r\n\t\t\r\n<form name=\"getexcelForm\" method=\"post\" action=\"conversionParam.do\">\r\n\t");
      out.print(PageTemplate.sectionTitle("Settings"));
      out.write("\t\t\r\n<table border=\"1\" class=\"contentTable\">\r\n  <tr>\r\n    <td class=\"fieldName\"> </td>\r\n    <td class=\"fieldContent\">\r\n    \r\n    ");

                    // A missing bodyonly or autoclosewin attribute is treated as FALSE, so its
                    // checkbox renders unchecked instead of failing on booleanValue.
                    Boolean bodyOnly = (Boolean) request.getAttribute("bodyonly");
                    Boolean autoCloseWin = (Boolean) request.getAttribute("autoclosewin");
					if(bodyOnly == null) bodyOnly = Boolean.FALSE;
					if(autoCloseWin == null) autoCloseWin = Boolean.FALSE;
				
      out.write("\r\n    \r\n    <input type=\"checkbox\" name=\"bodyonly\" value=\"on\" ");
      out.print(bodyOnly.booleanValue() ? " checked " : "" );
      out.write(">Detect &amp; Remove Report \r\n                Header &amp; Footer in Each Page\r\n\t </td>\r\n  </tr>\r\n  \r\n  <tr>\r\n    <td class=\"fieldName\">\r\nDefault Output File Format:</td>  \r\n    <td class=\"fieldContent\">\r\n    \r\n    ");

                    // A missing value defaults to "auto". A value matching none of the five
                    // literals, such as "csv", leaves every radio unchecked, because each
                    // comparison is a plain equals.
                    String fileformat = (String) request.getAttribute("fileformat");
					if(fileformat == null) fileformat = "auto";
				
      out.write("\r\n    <input type=\"radio\" name=\"fileformat\" value=\"auto\" ");
      out.print( "auto".equals(fileformat) ? " checked " : "" );
      out.write(" >Auto Select (Output Excel for Office 2003) <br>&nbsp;\r\n<input type=\"radio\" name=\"fileformat\" value=\"delimited\" ");
      out.print( "delimited".equals(fileformat) ? " checked " : "" );
      out.write(" >Delimited&nbsp; &nbsp;<br>&nbsp;\r\n<input type=\"radio\" name=\"fileformat\" value=\"excel\"");
      out.print( "excel".equals(fileformat) ? " checked " : "" );
      out.write(" >Native Excel (XLS)<br>&nbsp;\r\n<input type=\"radio\" name=\"fileformat\" value=\"excel2007\"");
      out.print( "excel2007".equals(fileformat) ? " checked " : "" );
      out.write(" >Native Excel (XLSX)<br>&nbsp;\r\n<input type=\"radio\" name=\"fileformat\" value=\"xml\" ");
      out.print( "xml".equals(fileformat) ? " checked " : "" );
      out.write("> XML ( Excel-compatible format, not support image) </td>                                                                            \r\n  </tr>\r\n  \r\n  <tr>\r\n    <td class=\"fieldName\">\r\nOutput File To File System:</td>  \r\n    <td class=\"fieldContent\">\r\n");

                    // Defaults to "disabled", so the most restrictive option is pre-selected when
                    // no value is supplied.
                    String outputFile = (String) request.getAttribute("outputfile");
					if(outputFile == null) outputFile = "disabled";
				
      out.write("\r\n    <input type=\"radio\" name=\"");
      out.print( "outputfile" );
      out.write("\" value=\"disabled\" ");
      out.print( ("disabled").equals(outputFile) ? " checked " : "" );
      out.write(" >Do not allow output excel file to file system on the server (Recommended) <br>\r\n<input type=\"radio\" name=\"");
      out.print( "outputfile" );
      out.write("\" value=\"tocachedir\" ");
      out.print( ("tocachedir").equals(outputFile) ? " checked " : "" );
      out.write(" >Allow output excel file to cache directory only.<br>\r\n<input type=\"radio\" name=\"");
      out.print( "outputfile" );
      out.write("\" value=\"toanydir\" ");
      out.print( ("toanydir").equals(outputFile) ? " checked " : "" );
      out.write(" />Allow output excel file to any directory.<br>&nbsp;\r\n <p>\r\n Perhaps you want to output the excel file to file system on the server, other than serve back to browser. \r\n </p>\r\n <p>\r\n You can append ");
      out.print( "outputfile" );
      out.write("=[path or file name] to the URL that call j-Rep2excel.\r\n By this means the excel output will be save to file named [path or file name]. You many want to close the window browser after the excel is saved. Please check the box below.\r\n </p>\r\n <p>\r\n <input type=\"checkbox\" name=\"");
      out.print( "autoclosewin" );
      out.write("\" value=\"on\" ");
      out.print(autoCloseWin.booleanValue() ? " checked " : "" );
      out.write(">\r\n Close the window browser automatically after the excel is saved.\r\n </p>\r\n </td>\r\n  </tr>\r\n  \r\n  ");
 
               // Parallel arrays matched by index: i=1 pairs "enablecolor" with "Enable Colors".
               // Both arrays must stay the same length and order, since the loop bound comes from
               // fieldNameArr alone.
               String[] fieldNameArr = {"formatdetect","enablecolor","enablefont","showimg" };
               String[] fieldDescArr = { "String Format Detection","Enable Colors","Enable Fonts", "Show Images In Excel" };
               for(int i=0; i<fieldNameArr.length; i++){
                    String fieldName = fieldNameArr[i];
                    // Unlike the other attributes there is no null default here, so all four
                    // attributes must be set as Booleans before the page renders.
                    Boolean formatdetect = (Boolean) request.getAttribute(fieldName);
            
      out.write("\r\n  \r\n  <tr>\r\n    <td class=\"fieldName\">");
      out.print( fieldDescArr[i] );
      out.write(" </td>\r\n    <td class=\"fieldContent\">\r\n      <input type=\"radio\" name=\"");
      out.print( fieldName );
      out.write("\" value=\"yes\" ");
      // Exactly one of each yes/no pair is checked: "yes" when TRUE, "no" otherwise.
      out.print( formatdetect.booleanValue() ?  " checked=\"checked\" " : "" );
      out.write(" >Yes\r\n      <input type=\"radio\" name=\"");
      out.print( fieldName );
      out.write("\" value=\"no\" ");
      out.print( formatdetect.booleanValue() ?  "" : " checked=\"checked\" " );
      out.write(" >No \r\n     </td>\r\n  </tr>\r\n  ");
}
      out.write("\r\n  \r\n  ");
      
                 // Defaults to FALSE, which pre-selects the "no" radio with the 1,234.56 separator
                 // style.
                 Boolean spaishnumfmt = (Boolean) request.getAttribute("spaishnumfmt");
                 if(spaishnumfmt == null) spaishnumfmt = Boolean.FALSE;
            
      out.write("\r\n  <tr>\r\n    <td class=\"fieldName\" rowspan=\"2\">Separators </td>\r\n    <td class=\"fieldContent\"><input type=\"radio\" name=\"");
      out.print( "spaishnumfmt" );
      out.write("\" value=\"yes\" ");
      out.print(spaishnumfmt.booleanValue() ? " checked=\"checked\" " : "" );
      out.write(">Decimal separator: <b>,</b> Thousands separator: <b>.</b> (e.g. 1.234,56)\r\n\t  </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldContent\"><input type=\"radio\" name=\"");
      out.print( "spaishnumfmt" );
      out.write("\" value=\"no\" ");
      out.print(spaishnumfmt.booleanValue() ? "" : " checked=\"checked\" " );
      out.write(" >Decimal separator: <b>.</b> Thousands separator: <b>,</b> (e.g. 1,234.56)\r\n\t  </td>\r\n  </tr>\r\n  \r\n  <tr>\r\n    <td class=\"fieldName\"></td>\r\n    <td class=\"fieldContent\">The date specified by string '06/05/2013' is:<br>\r\n        <input type=\"radio\" name=\"dateformat\" value=\"mmdd\" ");
      // The ddmm radio is checked only when getDayBeforeMonth returns the Boolean.TRUE instance;
      // null or FALSE checks mmdd, so exactly one is always selected.
      out.print( AppConfig.getInstance().getDayBeforeMonth() == Boolean.TRUE ? "" : " checked='checked' ");
      out.write(">05-JUN  \r\n        <input type=\"radio\" name=\"dateformat\" value=\"ddmm\"");
      out.print( AppConfig.getInstance().getDayBeforeMonth() == Boolean.TRUE ? " checked='checked' " : "" );
      out.write(">06-MAY\r\n     </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">Show page number</td>\r\n    <td class=\"fieldContent\">\r\n        <input type=\"radio\" name=\"");
      out.print( "showpagenum" );
      out.write("\" value=\"yes\" ");
      // A primitive result, so exactly one of the yes/no radios is checked.
      out.print(  AppConfig.getInstance().isShowPageNumber() ? " checked='checked' " : "" );
      out.write(">Yes  \r\n        <input type=\"radio\" name=\"");
      out.print( "showpagenum" );
      out.write("\" value=\"no\" ");
      out.print( ! AppConfig.getInstance().isShowPageNumber() ? " checked='checked' " : "" );
      out.write(">No\r\n     </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">Enable Column Adjustment</td>\r\n    <td class=\"fieldContent\">\r\n        <input type=\"radio\" name=\"");
      out.print( "adjustcolumnwidth" );
      out.write("\" value=\"auto\" ");
      // Each of the three literals is compared with the configured value. Any other value or null
      // leaves no radio checked, and "auto".equals(null) returns false rather than throwing.
      out.print( "auto".equals(AppConfig.getInstance().getAdjustColumnWidth()) ? " checked='checked' " : "" );
      out.write(">Auto \r\n        <input type=\"radio\" name=\"");
      out.print( "adjustcolumnwidth" );
      out.write("\" value=\"yes\"   ");
      out.print( "yes".equals(AppConfig.getInstance().getAdjustColumnWidth()) ? " checked='checked' " : "" );
      out.write(">Yes  \r\n        <input type=\"radio\" name=\"");
      out.print( "adjustcolumnwidth" );
      out.write("\" value=\"no\"    ");
      out.print( "no".equals(AppConfig.getInstance().getAdjustColumnWidth()) ? " checked='checked' " : "" );
      out.write(">No \r\n     </td>\r\n  </tr>\r\n  \r\n  <tr>\r\n    <td class=\"fieldName\"> </td>\r\n    <td class=\"fieldContent\">");
      // Submit renders before cancel; a skip signal from either ends the request without the
      // closing table, form and footer.
      if (renderSubmit(_jspx_page_context))
        return;
      if (renderCancel(_jspx_page_context))
        return;
      out.write(" </td>\r\n  </tr>\r\n</table>\r\n\t\t\t\r\n</form>\r\n\r\n");
      PageTemplate.writeFooter(out, request);
      out.write('\r');
      out.write('\n');
    } catch (java.lang.Throwable t) {
      // A SkipPageException ends quietly. Other errors flush the buffer if the response is already
      // committed, or discard the partial output otherwise, and then go to handlePageException.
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
   * Renders html:errors for the "error" property with no parent tag; it returns true only when
   * doEndTag returns SKIP_PAGE.
   */
  private boolean renderErrors(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  html:errors
    org.apache.struts.taglib.html.ErrorsTag errorsTag = (org.apache.struts.taglib.html.ErrorsTag) errorsTagPool.get(org.apache.struts.taglib.html.ErrorsTag.class);
    boolean errorsTagReused = false;
    try {
      errorsTag.setPageContext(_jspx_page_context);
      errorsTag.setParent(null);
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
   * Renders html:submit with no attributes set, so its label and name come from the tag's
   * defaults.
   */
  private boolean renderSubmit(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  html:submit
    org.apache.struts.taglib.html.SubmitTag submitTag = (org.apache.struts.taglib.html.SubmitTag) submitTagPool.get(org.apache.struts.taglib.html.SubmitTag.class);
    boolean submitTagReused = false;
    try {
      submitTag.setPageContext(_jspx_page_context);
      submitTag.setParent(null);
      submitTag.doStartTag();
      if (submitTag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
      submitTagPool.reuse(submitTag);
      submitTagReused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(submitTag, _jsp_getInstanceManager(), submitTagReused);
    }
    return false;
  }

  /**
   * Renders html:cancel with default attributes, returning true, like the other helpers, only on
   * SKIP_PAGE.
   */
  private boolean renderCancel(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  html:cancel
    org.apache.struts.taglib.html.CancelTag cancelTag = (org.apache.struts.taglib.html.CancelTag) cancelTagPool.get(org.apache.struts.taglib.html.CancelTag.class);
    boolean cancelTagReused = false;
    try {
      cancelTag.setPageContext(_jspx_page_context);
      cancelTag.setParent(null);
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
