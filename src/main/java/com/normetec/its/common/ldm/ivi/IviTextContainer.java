/*
 * Extends IviContainer with a list of text entries. The second constructor passes a parent
 * container to the superclass, and toString appends the superclass string.
 */
package com.normetec.its.common.ldm.ivi;

import java.util.List;

public class IviTextContainer extends IviContainer {
	private List<IviText> text;

	public IviTextContainer() {
	}

	public IviTextContainer(IviContainer parent) {
		super(parent);
	}

	public List<IviText> getText() {
		return text;
	}

	public void setText(List<IviText> text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return "IviTextContainer [text=" + text + ", [parent]=" + super.toString() + "]";
	}
}
