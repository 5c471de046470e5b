package com.jalvonex.tabletize.commons;

import java.io.Serializable;

/**
 * An identity and its value, as an annotation answers a listener (e.g. a text field id and its
 * text).
 */
public class IdentityValueFeedback implements Serializable {

	private static final long serialVersionUID = -3265478120964418843L;

	private String identity;
	private String value;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
