/*
 * Handles the charset page: a Save or restore request changes the default and displayed charsets
 * in AppConfig, and every request then lists each charset of the JVM with whether it is displayed.
 * The submit button's text chooses the branch, so the button labels on the page must match these
 * strings exactly.
 */
package com.lv2000.rep2excel.admin.charset;

import com.lv2000.rep2excel.convert.runtime.AppConfig;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * /charset.do: shows the charset page. Save stores the default charset and the displayed ones,
 * "Restore default setting" puts back the defaults, Cancel changes nothing.
 */
public class CharsetAction extends Action {
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		AppConfig config = AppConfig.getInstance();
		String submit = request.getParameter("submit");
		if (!isCancelled(request) && "Save".equals(submit)) {
			String defaultCharset = request.getParameter("defaultcharset");
			if (null == defaultCharset || defaultCharset.isEmpty()) {
				ActionMessages errors = new ActionMessages();
				// The false flag makes the text the message itself instead of a resource key; with
				// this error nothing is stored.
				errors.add("error", new ActionMessage("Please choose a default charset.", false));
				saveErrors(request, errors);
			} else {
				String[] displayed = request.getParameterValues("displayedcharset");
				config.set("defaultcharset", defaultCharset);
				// When no box is checked the parameter is absent, and an empty list is stored.
				config.set("displayedcharset", null == displayed ? "" : String.join(",", displayed));
				config.flush();
			}
		} else if (!isCancelled(request) && "Restore default setting".equals(submit)) {
			config.set("defaultcharset", null);
			config.set("displayedcharset", null);
			config.flush();
		}
		// A charset counts as displayed only when its name, as Charset.name gives it, is in the
		// stored comma-separated list.
		List<String> displayed = Arrays.asList(config.get("displayedcharset").split(","));
		List<CharsetEntry> list = new ArrayList<CharsetEntry>();
		for (Charset cs : Charset.availableCharsets().values()) {
			// The description is the display name followed by the alias set in its bracketed form;
			// a charset with aliases a and b gets "Name [a, b]".
			list.add(new CharsetEntry(cs.name(), cs.displayName() + (cs.aliases().isEmpty() ? "" : " " + cs.aliases()),
					displayed.contains(cs.name())));
		}
		request.setAttribute("defaultCharset", config.getDefaultCharset());
		request.setAttribute("charsetList", list);
		request.setAttribute("configDirToBeSetup", null == config.getConfigFile() ? Boolean.TRUE : Boolean.FALSE);
		return mapping.findForward("page");
	}
}
