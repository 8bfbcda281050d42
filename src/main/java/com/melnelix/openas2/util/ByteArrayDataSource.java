/*
 * Serves bytes held in memory as a DataSource. Each getInputStream call returns a fresh stream
 * from the first byte, so the content can be read again and again, while getOutputStream always
 * throws. The array is stored, not copied, so later changes to it show through.
 */
package com.melnelix.openas2.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only data source over bytes held in memory.
 */
public class ByteArrayDataSource implements DataSource {

	private byte[] data;
	private String contentType;
	private String name;

	public ByteArrayDataSource(byte[] data, String contentType, String name) {
		this.data = data;
		this.contentType = contentType;
		this.name = name;
	}

	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("Read-only data source");
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getName() {
		return name;
	}
}
