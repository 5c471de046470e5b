/*
 * Serializable description of a navigation request: the target page id, extra string parameters,
 * an optional transition model and a GoToType, which stays UNDEFINED until setType is called.
 * Plain getters and setters hold every value, with no checks.
 */
package com.jalvonex.tabletize.commons;

import java.io.Serializable;
import java.util.HashMap;

public class GotoObject implements Serializable {

	private static final long serialVersionUID = 421680591584374008L;

	public enum GoToType {
		UNDEFINED, BACK, NEXTPAGE, NEXTCOL, PREVPAGE, PREVCOL
	};

	private String PageId;
	private HashMap<String, String> params;
	private PageTransitionAnimationModel transitionModel;
	private GoToType type = GoToType.UNDEFINED;

	public HashMap<String, String> getParams() {
		return params;
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	public String getPageId() {
		return PageId;
	}

	public void setPageId(String pageId) {
		this.PageId = pageId;
	}

	public PageTransitionAnimationModel getTransitionModel() {
		return transitionModel;
	}

	public void setTransitionModel(PageTransitionAnimationModel transitionModel) {
		this.transitionModel = transitionModel;
	}

	public GoToType getType() {
		return type;
	}

	public void setType(GoToType type) {
		this.type = type;
	}

}
