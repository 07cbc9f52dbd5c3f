/*
 * Plain holder pairing a language code with its text content.
 */
package com.normetec.its.common.ldm.ivi;

/**
 * Texte d'une IVI. A content "//xxx//" is a subtext.
 */
public class IviText {
	private int languageCode;
	/**
	 * Null until set; IviDisplayComputerTest expects a text with no content to be skipped.
	 */
	private String content;

	public int getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(int languageCode) {
		this.languageCode = languageCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "IviText [languageCode=" + languageCode + ", content=" + content + "]";
	}
}
