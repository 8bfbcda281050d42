/*
 * Holds the parts of an MDN disposition and joins them in toString. The three-argument constructor
 * leaves the modifier and description null, which gives the short form without a suffix.
 */
package com.melnelix.openas2.util;

/**
 * The Disposition field of an MDN, e.g. "automatic-action/MDN-sent-automatically; processed" or,
 * with a modifier, "automatic-action/MDN-sent-automatically; processed/Error: decryption-failed".
 */
public class DispositionType {

	private String action;
	private String mdnAction;
	private String status;
	private String statusModifier;
	private String statusDescription;

	public DispositionType(String action, String mdnAction, String status) {
		this(action, mdnAction, status, null, null);
	}

	public DispositionType(String action, String mdnAction, String status, String statusModifier,
			String statusDescription) {
		this.action = action;
		this.mdnAction = mdnAction;
		this.status = status;
		this.statusModifier = statusModifier;
		this.statusDescription = statusDescription;
	}

	@Override
	public String toString() {
		StringBuilder disposition = new StringBuilder();
		disposition.append(action).append("/").append(mdnAction).append("; ").append(status);
		// Only the modifier decides whether the suffix is added: a description without a modifier
		// is dropped, and a modifier with a null description renders as ": null".
		if (statusModifier != null) {
			disposition.append("/").append(statusModifier).append(": ").append(statusDescription);
		}
		return disposition.toString();
	}
}
