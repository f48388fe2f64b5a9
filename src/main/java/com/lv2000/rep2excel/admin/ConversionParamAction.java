/*
 * Saves the posted conversion settings into the shared AppConfig, then hands every setting to the
 * settings page as request attributes, so a GET and a save both show the stored values. The three
 * name lists decide how a posted field is stored: choices as their text, checkboxes and yes/no
 * fields as "true" or "false".
 */
package com.lv2000.rep2excel.admin;

import com.lv2000.rep2excel.convert.runtime.AppConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** /conversionParam.do: shows the settings page; a posted Submit saves every field, Cancel nothing. */
public class ConversionParamAction extends Action {
	private static final String[] CHOICES = {"fileformat", "outputfile", "dateformat", "adjustcolumnwidth"};
	private static final String[] CHECKBOXES = {"bodyonly", "autoclosewin"};
	private static final String[] YES_NO = {"formatdetect", "enablecolor", "enablefont", "showimg", "spaishnumfmt", "showpagenum"};

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		AppConfig config = AppConfig.getInstance();
		if ("POST".equals(request.getMethod()) && !isCancelled(request)) {
			for (String name : CHOICES) {
				if (null != request.getParameter(name)) {
					config.set(name, request.getParameter(name));
				}
			}
			for (String name : CHECKBOXES) {
				// A browser sends no field for an unchecked box, so a missing checkbox is stored
				// as "false" instead of being left as it was.
				config.set(name, String.valueOf("on".equals(request.getParameter(name))));
			}
			for (String name : YES_NO) {
				if (null != request.getParameter(name)) {
					// Any posted value other than "yes" stores "false"; a field that is not posted
					// keeps its stored value.
					config.set(name, String.valueOf("yes".equals(request.getParameter(name))));
				}
			}
			config.flush();
		}
		for (String name : CHOICES) {
			request.setAttribute(name, config.get(name));
		}
		for (String name : CHECKBOXES) {
			request.setAttribute(name, Boolean.valueOf(config.get(name)));
		}
		for (String name : YES_NO) {
			request.setAttribute(name, Boolean.valueOf(config.get(name)));
		}
		return mapping.findForward("page");
	}
}
