package com.jalvonex.tabletize.commons;

import java.io.Serializable;

/**
 * One annotation's answer to a listener: the annotation id, whether the answer was received and
 * the identity and value it carries.
 */
public class SingleRecordFeedbackListener implements Serializable {

	private static final long serialVersionUID = 7706093318251409746L;

	private long id;
	private boolean received;
	private IdentityValueFeedback identityAndValue;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isReceived() {
		return received;
	}

	public void setReceived(boolean received) {
		this.received = received;
	}

	public IdentityValueFeedback getIdentityAndValue() {
		return identityAndValue;
	}

	public void setIdentityAndValue(IdentityValueFeedback identityAndValue) {
		this.identityAndValue = identityAndValue;
	}

}
