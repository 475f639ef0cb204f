/*
 * Two nullable boxed integers, afterId and totalCount, with no logic.
 */
package com.fenreria.fenreria.controllers;

public class YDAuctionMetaData {
	public Integer afterId;
	public Integer totalCount;
}
