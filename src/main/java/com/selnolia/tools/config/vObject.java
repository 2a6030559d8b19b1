/*
 * Base type holding one mutable name; vList searches and compares entries by it, and
 * StringReplacer keeps each file line as an entry's name.
 */
package com.selnolia.tools.config;

public class vObject
{
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private String name = null;

//-----------------------------------------------------------------------
	public vObject()
{
}

//-----------------------------------------------------------------------
	public vObject(String nme)
{
		name = nme;
}

//-----------------------------------------------------------------------
   public void finalize()
{
}

//-----------------------------------------------------------------------
	public String Name()
{
	    return(name);
}

//-----------------------------------------------------------------------
	public void SetName(String lname)
{
	    name = lname;
}

}
