package com.melnelix.mule.modules.as2.messagetracker;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * The receipt of a transmission: its content type and bytes. A remote tracker returns it as a JSON
 * string, which MdnContentDeserializer reads.
 */
@JsonDeserialize(using = MdnContentDeserializer.class)
public class MdnContent implements Serializable {

	private String contentType;
	private byte[] content;

	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public byte[] getContent() {
		return content;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}
}
