package com.lv2000.rep2excel.core.model.attr;

/** The name, action and method attributes of a form tag. */
public class FormAttrs {
	private String name;
	private String action;
	private String method;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
}
