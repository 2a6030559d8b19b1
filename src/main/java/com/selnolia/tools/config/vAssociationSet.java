/*
 * Stores named, typed values as vValue entries in a vList and reads them back by position or by
 * name. Every setter first removes an entry with the same name, so each name appears at most once,
 * and then inserts a new vValue. Each getter returns null, 0 or 0.0 when nothing is found, and
 * passes on the vException that vValue throws when the stored type differs from the one requested.
 * StringReplacer walks the entries by index to build its %name% tokens.
 */
package com.selnolia.tools.config;

public class vAssociationSet extends vObject
{
	/**
	 * Holds only vValue entries, because setProperty is the one place entries are added; the casts
	 * in the getters rely on this.
	 */
	private vList properties = new vList();

//-----------------------------------------------------------------------
	public vAssociationSet()
{
	    super();
}

//-----------------------------------------------------------------------
	public vAssociationSet(String name)
{
	    super(name);
}

//-----------------------------------------------------------------------
	public String getPropertyName(int idx) 
		throws vException
{
		vValue val;

		// find(int) also moves the list's cursor to idx, and the next setProperty inserts relative
		// to that cursor.
		if ((val = (vValue)properties.find(idx)) != null)
		{
			return(val.Name());
		}
		else
		{
			return(null);
		}
}

//-----------------------------------------------------------------------
	public int getPropertyType(int idx) 
		throws vException
{
		vValue val;

		if ((val = (vValue)properties.find(idx)) != null)
		{
			return(val.getType());
		}
		else
		{
			// 0 also equals vValue.valInt, so a missing index and an integer entry report the same
			// type.
			return(0);
		}
}

//-----------------------------------------------------------------------
	public int getPropertyCount()
{
	    return(properties.count());
}

//-----------------------------------------------------------------------
	public int getIntProperty(int idx) 
		throws vException
{
		vValue val;

		if ((val = (vValue)properties.find(idx)) != null)
		{
			return(val.getInt());
		}
		else
		{
			return(0);
		}
}

//-----------------------------------------------------------------------
	public String getStringProperty(int idx) 
		throws vException
{
		vValue val;

		// A missing entry gives null with no exception; an entry of another type makes getString
		// throw vException.
		if ((val = (vValue)properties.find(idx)) != null)
		{
			return(val.getString());
		}
		else
		{
			return(null);
		}
}

//-----------------------------------------------------------------------
	public double getDoubleProperty(int idx) 
		throws vException
{
		vValue val;

		if ((val = (vValue)properties.find(idx)) != null)
		{
			return(val.getDouble());
		}
		else
		{
			return(0.0);
		}
}

//-----------------------------------------------------------------------
	public vBlob getBlobProperty(int idx) 
		throws vException
{
		vValue val;

		if ((val = (vValue)properties.find(idx)) != null)
		{
			return(val.getBlob());
		}
		else
		{
			return(null);
		}
}

//-----------------------------------------------------------------------
	public int getIntProperty(String lkey) 
		throws vException
{
		vValue val;

		// Name lookup is a linear scan through vList.find(String), so the key must not be null.
		if ((val = (vValue)properties.find(lkey)) != null)
		{
			return(val.getInt());
		}
		else
		{
			return(0);
		}
}

//-----------------------------------------------------------------------
	public String getStringProperty(String lkey) 
		throws vException
{
		vValue val;

		if ((val = (vValue)properties.find(lkey)) != null)
		{
			return(val.getString());
		}
		else
		{
			return(null);
		}
}

//-----------------------------------------------------------------------
	public double getDoubleProperty(String lkey) 
		throws vException
{
		vValue val;

		if ((val = (vValue)properties.find(lkey)) != null)
		{
			return(val.getDouble());
		}
		else
		{
			return(0.0);
		}
}

//-----------------------------------------------------------------------
	public vBlob getBlobProperty(String lkey)
		throws vException
{
		vValue val;

		if ((val = (vValue)properties.find(lkey)) != null)
		{
			return(val.getBlob());
		}
		else
		{
			return(null);
		}
}

//-----------------------------------------------------------------------
	public void setProperty(
		String obj, 
		int dat)
{
		vObject tmpVal;

	    // Removal leaves the cursor on the entry that followed the old one, so the replacement
	    // lands one place further on and entry order can change. A new name goes after wherever
	    // the cursor last stood.
	    if ((tmpVal = properties.find(obj)) != null)
	    {
			properties.remove(tmpVal);
	    }
	    
		properties.insertAfter(new vValue(obj, dat));
}

//-----------------------------------------------------------------------
	public void setProperty(
		String obj, 
		String dat)
{
		vObject tmpVal;

	    if ((tmpVal = properties.find(obj)) != null)
	    {
			properties.remove(tmpVal);
	    }
	    
		properties.insertAfter(new vValue(obj, dat));
}

//-----------------------------------------------------------------------
	public void setProperty(
		String obj, 
		double dat)
{
		vObject tmpVal;

	    if ((tmpVal = properties.find(obj)) != null)
	    {
			properties.remove(tmpVal);
	    }
	    
		properties.insertAfter(new vValue(obj, dat));
}

//-----------------------------------------------------------------------
	public void setProperty(
		String obj, 
		vBlob dat)
{
		vObject tmpVal;

	    if ((tmpVal = properties.find(obj)) != null)
	    {
			properties.remove(tmpVal);
	    }
	    
		properties.insertAfter(
			new vValue(obj, dat)
		);
}

}
