package com.renlenix.quotepedia.pojo;

/**
 * A key range of quote texts, from start (inclusive) to end (exclusive), and the size given
 * with it.
 */
public class RandomRange {

	private String start;
	private String end;
	private int size;

	public RandomRange(String start, String end, int size) {
		this.start = start;
		this.end = end;
		this.size = size;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}
}
