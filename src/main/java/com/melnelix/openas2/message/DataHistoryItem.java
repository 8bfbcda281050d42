package com.melnelix.openas2.message;

import java.io.Serializable;

/**
 * One step in a payload's history: the content type the payload had after it.
 */
public class DataHistoryItem implements Serializable {

	private String contentType;

	public DataHistoryItem(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}
}
