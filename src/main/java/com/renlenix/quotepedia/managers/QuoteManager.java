/*
 * Base for browsing quotes with back and forward history. The current quote sits between a stack
 * of earlier quotes and a stack of quotes stepped back over by getPrev. getNext replays the
 * forward stack before asking the subclass for a new quote through getNextQuote. search, setSearch
 * and getRandom are do-nothing defaults that subclasses override.
 */
package com.renlenix.quotepedia.managers;

import com.renlenix.quotepedia.pojo.IdNamePair;
import com.renlenix.quotepedia.pojo.Quote;

import java.util.List;
import java.util.Stack;

public abstract class QuoteManager {
	protected Quote currentQuote;
	protected Stack<Quote> prevQuotes = new Stack<Quote>();
	protected Stack<Quote> nextQuotes = new Stack<Quote>();

	// searching
	public List<IdNamePair> search(String searchString)
			throws FreebaseQuoteManagerException {
		return null;
	}

	public void setSearch(IdNamePair searchItem) {
	}

	// next prev
	public abstract boolean hasNext();

	public boolean hasPrev() {
		return !prevQuotes.empty();
	}

	/**
	 * The current quote moves to the back stack even when the next quote turns out to be null.
	 */
	public Quote getNext() throws FreebaseQuoteManagerException {
		if (currentQuote != null) {
			prevQuotes.push(currentQuote);
		}
		if (!nextQuotes.empty()) {
			currentQuote = nextQuotes.pop();
		} else {
			currentQuote = getNextQuote();
		}
		return currentQuote;
	}

	/***
	 * Returns next quote for the given criteria
	 * 
	 * @throws FreebaseQuoteManagerException
	 */
	abstract protected Quote getNextQuote() throws FreebaseQuoteManagerException;

	public Quote getPrev() {
		if (currentQuote != null) {
			nextQuotes.push(currentQuote);
		}
		// Callers must check hasPrev first, because popping an empty Stack throws
		// EmptyStackException.
		currentQuote = prevQuotes.pop();
		return currentQuote;
	}

	public Quote getCurrent() {
		return currentQuote;
	}

	public Quote getRandom() throws FreebaseQuoteManagerException {
		return null;
	}

	/**
	 * Fresh stacks drop all history, so hasPrev is false until getNext runs again.
	 */
	public void reset() {
		prevQuotes = new Stack<Quote>();
		nextQuotes = new Stack<Quote>();
		currentQuote = null;
	}
}
