/*
 * Walks the comma-separated fields of one NMEA sentence with a cursor. getNextValue returns field
 * after field, reading the last field up to the '*'. getVal restarts the cursor to reach field n
 * directly, and isValide checks the XOR checksum after '*'.
 */
package com.tallevio.cmobile.backend.location;

import com.normetec.its.common.logs.LogFactory;

public class TrameNMEA
{
	int index;
	String sentence;
	
	public TrameNMEA() {
		sentence="";
		reset();
	}
	
	public TrameNMEA(String chaine) {
		sentence=chaine;
		reset();
	}
	
	public void setString(String chaine){
		sentence=chaine;
		reset();
	}

	/**
	 * From a cursor on a comma, this returns the text up to the next comma. The first call returns
	 * field 1, after the type. The last field requires a '*' after it and resets the cursor, so
	 * the next call starts again at field 1.
	 */
	public String getNextValue() {
		int begin = sentence.indexOf(",", index) + 1;
		int end = sentence.indexOf(",", begin);
		String val;
		if (end == -1) { 
			val = sentence.substring(begin, sentence.indexOf("*"));
			index=0;
		} else {
			val = sentence.substring(begin, end);
			index=end;
		}
		
		return val;
	}
	
	public void reset() {
		index=0;
	}
	
	public String getType() {
		int end=sentence.indexOf(",");
		if (end==-1) return "";
		return sentence.substring(0,end);
	}
	
	public String toString() {
		return sentence;
	}
	
	public String getVal(int n) {
		reset();
		if (n==0) return getType();
		else {
			for (int i=0; i<(n-1); i++) getNextValue();
			return getNextValue();
		}
	}
	
	public boolean isValide() {
		return isValide(sentence);
	}
	
	/**
	 * XORs every character before '*', except '$', and compares the result as two uppercase hex
	 * digits with the text after the last '*'. If any exception is thrown, it logs it and returns
	 * true.
	 */
	public static boolean isValide(String trame)
	{

		boolean ok = true;

		try
		{

			String lastValBrutCheck = trame.substring(trame.lastIndexOf("*") + 1);

			char chars[] = trame.toCharArray();
			boolean match = false;
			int ref = 0;
			for (char c : chars)
			{

				if (c == '*')
				{
					break;
				}

				if (c != '$')
				{
					ref = ref ^ c;
				}

				// the checksum is always written with two hex digits
				match = lastValBrutCheck.startsWith(String.format("%02X", ref));
			}

			return match;
		}
		catch (Exception e)
		{
			LogFactory.getLog().error("erreur lors du calcul...", e);
		}

		return ok;
	}	
	
	
}
