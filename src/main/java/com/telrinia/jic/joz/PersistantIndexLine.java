package com.telrinia.jic.joz;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * One line of the joz index: the product ids to add to or remove from a key of an index.
 *
 */
public class PersistantIndexLine {

	public enum IndexOperation { ADD, DELETE }

	final IndexOperation operation;
	final String index;
	final String key;
	final Collection<Long> prodIds;

	public PersistantIndexLine(IndexOperation operation, String index, String key, Collection<Long> prodIds) {
		this.operation = operation;
		this.index = index;
		this.key = key;
		this.prodIds = prodIds;
	}

	/**
	 * The line as written: operation, index, key and the comma separated ids, separated by tabs.
	 */
	public String toString() {
		return operation + "\t" + index + "\t" + key + "\t" + prodIds.stream().map(String::valueOf).collect(Collectors.joining(","));
	}
}
