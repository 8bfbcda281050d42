/*
 * Serializable holder of a raw item list that getItems creates empty on first access, so it never
 * returns null.
 */
package com.melnelix.openas2.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataHistory implements Serializable {
	
	private List items;

	public List getItems() {
		if (items == null) {
			items = new ArrayList();
		}
		return items;
	}
	
}
