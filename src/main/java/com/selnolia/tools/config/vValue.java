/*
 * Holds one named value of type int, String, double or vBlob, tagged by valType. Each constructor
 * and each set method stores the value and its tag together, so a set call can change the type.
 * Each getter checks the tag and throws vException on a mismatch rather than converting.
 */
package com.selnolia.tools.config;

public class vValue extends vObject
{
	private Object value;
	/**
	 * Every constructor overwrites this; the default 0 equals valInt.
	 */
	private int valType = 0;

	public static final int valInt		= 0;
	public static final int valString	= 1;
	public static final int valDouble	= 2;
	public static final int valBlob		= 3;

//-----------------------------------------------------------------------
	public vValue(
		String nme, 
		int dat)
{
	    super(nme);

		valType = valInt;
		value = new Integer(dat);
}

//-----------------------------------------------------------------------
	public vValue(
		String nme, 
		String dat)
{
	    super(nme);

		valType = valString;

		if (dat != null)
		{
			// Stores a new String with the same text; a null gives a string-typed value of null,
			// which getString returns.
			value = new String(dat);
		}
		else
		{
			value = null;
		}
}

//-----------------------------------------------------------------------
	public vValue(
		String nme, 
		double dat)
{
	    super(nme);

		valType = valDouble;
		value = new Double(dat);
}

//-----------------------------------------------------------------------
	public vValue(
		String nme, 
		vBlob dat)
{
	    super(nme);

		valType = valBlob;
		value = dat;
}

//-----------------------------------------------------------------------
	public int getType()
{
	    return(valType);
}

//-----------------------------------------------------------------------
	public int getInt() throws vException
{
	    if (valType == valInt)
	    {
			// The cast holds because valInt is only ever set together with an Integer value.
			return(((Integer)value).intValue());
	    }
	    else
	    {
	    	throw(new vException());
	    }
}

//-----------------------------------------------------------------------
	public void set(int dat)
{
		valType = valInt;
		value = new Integer(dat);
}

//-----------------------------------------------------------------------
	public String getString() throws vException
{
	    if (valType == valString	)
	    {
			return((String)value);
	    }
	    else
	    {
	    	throw(new vException());
	    }
}

//-----------------------------------------------------------------------
	public void set(String dat)
{
		valType = valString;
		// Unlike the constructor, this keeps the given reference.
		value = dat;
}

//-----------------------------------------------------------------------
	public double getDouble() throws vException
{
	    if (valType == valDouble)
	    {
			return(((Double)value).doubleValue());
	    }
	    else
	    {
	    	throw(new vException());
	    }
}

//-----------------------------------------------------------------------
	public void set(double dat)
{
		valType = valDouble;
		value = new Double(dat);
}

//-----------------------------------------------------------------------
	public vBlob getBlob() throws vException
{
	    if (valType == valBlob)
	    {
			// Returns null when a null blob was stored.
			return(((vBlob)value));
	    }
	    else
	    {
	    	throw(new vException());
	    }
}

//-----------------------------------------------------------------------
	public void set(vBlob dat)
{
		valType = valBlob;
		value = dat;
}

}
