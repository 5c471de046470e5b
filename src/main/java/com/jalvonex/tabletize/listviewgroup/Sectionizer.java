/*
 * Defines how to get a section title string for a given item.
 */
package com.jalvonex.tabletize.listviewgroup;

public interface Sectionizer<T> {
	public String getSectionTitleForItem(T instance);
}
