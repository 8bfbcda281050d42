package com.melnelix.mule.modules.as2.messagetracker;

import java.util.List;

/**
 * A remote tracker's answer to a query: the number of matches and the records.
 */
public class As2Transmissions {

	private Integer count;
	private List<As2Transmission> as2Transmissions;

	public Integer getCount() {
		return count;
	}
	public void setCount(Integer count) {
		this.count = count;
	}
	public List<As2Transmission> getAs2Transmissions() {
		return as2Transmissions;
	}
	public void setAs2Transmissions(List<As2Transmission> as2Transmissions) {
		this.as2Transmissions = as2Transmissions;
	}
}
