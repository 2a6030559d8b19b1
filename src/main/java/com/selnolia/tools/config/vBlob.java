/*
 * Carries a character array and its length as an opaque value for vValue.
 */
package com.selnolia.tools.config;

public class vBlob
{
	private int length;
	private char[] data;

	public vBlob(vBlob original)
{
	}

}
