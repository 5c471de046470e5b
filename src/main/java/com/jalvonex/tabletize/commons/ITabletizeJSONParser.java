/*
 * Callbacks a JSON parse reports to: a start, then progress as downloaded of total or an
 * indeterminate detail message, then a final result.
 */
package com.jalvonex.tabletize.commons;

public interface ITabletizeJSONParser {

	public void parsingStarted();
	
	public void parsingCompleted(TabletizeParserResult result);
	
	public void updateProgress(int downloaded, int total);
	
	public void progressIndeterminate(String msgDetail);
}
