/*
 * Two handlers, Click and DoubleCick, each returning a boolean result.
 */
package com.jalvonex.tabletize.commons;

public interface IoEventInterface {

	public boolean Click(); 
	public boolean DoubleCick(); 
}
