/*
 * Public fields; the boxed Integers stay null when unset.
 */
package com.fenreria.fenreria.controllers;

public class YDApiDataObject {
	public String promoCodeResult;

	public Integer currentUserCredits;

	public Integer medianCategoryPrice;

}
