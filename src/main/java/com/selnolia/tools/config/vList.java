/*
 * Keeps vObject entries in a Vector and tracks a cursor, currentSlot. first, last, next and prev
 * set it, and so do the find methods when they succeed; insert, insertAfter and remove() act at
 * it. A lookup therefore changes where the next insertion lands, and a run of insertAfter calls
 * appends only while the cursor stays on the last entry. vSortedList overrides insert, insertAfter
 * and find(String), which also changes how the copy constructors add entries in that subclass.
 */
package com.selnolia.tools.config;

import java.util.Vector;

public class vList extends vObject implements vContain
{
	public Vector data; 

	/**
	 * Vector growth step; the sized constructors also round the initial capacity up to a multiple
	 * of it.
	 */
	private final int hunkSize = 256;
	private int currentSlot = 0;

//-----------------------------------------------------------------------
	public vList() 
{
		data = new Vector(hunkSize, hunkSize);
}

//-----------------------------------------------------------------------
	public vList(String nme) 
{
	    super(nme);

		data = new Vector(hunkSize, hunkSize);
}

//-----------------------------------------------------------------------
	public vList(int initialSize)
{
		// Rounds up to whole hunks: 300 gives (300+255)/256*256 = 512, and 0 gives 0.
		int newSize = ((initialSize + 
				hunkSize - 1) / hunkSize) * hunkSize;

		
		data = new Vector(newSize, hunkSize);
}

//-----------------------------------------------------------------------
	public vList(
		int initialSize,
		String nme)
{
		super(nme);

		int newSize = ((initialSize + 
				hunkSize - 1) / hunkSize) * hunkSize;

		
		data = new Vector(newSize, hunkSize);
}

//-----------------------------------------------------------------------
	public vList(vList original)
{
		data = new Vector(
				((original.count() + 
				hunkSize - 1) / hunkSize) * hunkSize , 
				hunkSize);

		for (int j = 0 ; j < original.count() ; j++)
		{
			// Adds the same object references, not copies, through the overridable insertAfter;
			// get also moves the original list's cursor.
			insertAfter(original.get(j));
		}
}

//-----------------------------------------------------------------------
	public vList(
		vList original,
		String nme)
{
		super(nme);

		data = new Vector(
				((original.count() + 
				hunkSize - 1) / hunkSize) * hunkSize , 
				hunkSize);

		for (int j = 0 ; j < original.count() ; j++)
		{
			insertAfter(original.get(j));
		}
}

//-----------------------------------------------------------------------
   public void finalize()
{
}

//-----------------------------------------------------------------------
	public vObject next()
{
        // At the last entry the cursor stays where it is and null is returned.
        if (currentSlot + 1 < count())
        {
        	currentSlot++;
        	return(current());
        }
        else
        {
        	return(null);
        }
}

//-----------------------------------------------------------------------
	public vObject prev()
{
		if ((currentSlot > 0) && (count() > 0))
		{
        	currentSlot--;
        	return(current());
		}
		else
		{
			return(null);
		}
}

//-----------------------------------------------------------------------
	public vObject first()
{
		currentSlot = 0;

        if (count() > 0)
        {
        	return(current());
        }
        else
        {
        	return(null);
        }
}

//-----------------------------------------------------------------------
	public vObject last()
{
        if (count() > 0)
        {
        	currentSlot = data.size() - 1;
        	return(current());
        }
        else
        {
        	return(null);
        }
}

//-----------------------------------------------------------------------
	public vObject current()
{
	    // Null when the cursor is past the end, as on an empty list.
	    if (currentSlot < count())
	    {
		    return((vObject)data.elementAt(currentSlot));
		}
		else
		{
			return(null);
	    }
}

//-----------------------------------------------------------------------
	public int count()
{
		return(data.size());
}

//-----------------------------------------------------------------------
	public int clear()
{
		data.removeAllElements();
		currentSlot = 0;
		return(0);
}

//-----------------------------------------------------------------------
	public vObject find(int pos)
{
		if (pos < count())
		{
			currentSlot = pos;
			return(current());
		}
		else
		{
			return(null);
		}
}

//-----------------------------------------------------------------------
	public vObject get(int pos)
{
		return(find(pos));
}

//-----------------------------------------------------------------------
	public vObject find(String key)
{
        for (int j = 0 ; j < count() ; j++)
        {
        	// Linear scan that returns the first name match; key must be non-null, and entries
        	// with null names never match.
        	if (key.equals(
        		((vObject)data.elementAt(j)).Name()))
        	{
				currentSlot = j;
				return(current());
        	}
        }

		return(null);
}

//-----------------------------------------------------------------------
	public vObject find(vObject obj)
{
		// vObject does not override equals, so this finds the same instance unless a subclass
		// overrides equals.
		int j = data.indexOf(obj); 

        if (j >= 0)
        {
			currentSlot = j;
			return(current());
   		}

		return(null);
}

//-----------------------------------------------------------------------
	public int findIndex(vObject obj)
{
	return(data.indexOf(obj));
}

//-----------------------------------------------------------------------
	public int insert(vObject obj)
{
		// The new object takes the cursor's slot, so the cursor now points at it and the old entry
		// shifts right.
		data.insertElementAt(obj,currentSlot);
		return(0);
}

//-----------------------------------------------------------------------
	public int insert(
		vObject obj, 
		int pos)
{
		// Positions past the end are clamped, which turns the call into an append.
		if (pos > count())
		{
			pos = count();
		}

		data.insertElementAt(obj,pos);
		currentSlot = pos;
		return(0);
}

//-----------------------------------------------------------------------
	public int insertAfter(vObject obj)
{
		// On an empty list the cursor stays 0 and the object goes first; otherwise the object goes
		// right after the cursor, which then points at it.
		if (currentSlot < count())
		{	
			currentSlot++;
		}

		data.insertElementAt(obj,currentSlot);

		return(0);
}

//-----------------------------------------------------------------------
	public int remove()
{
		data.removeElementAt(currentSlot);

        // Removing the last entry moves the cursor back onto the new last entry; otherwise the
        // cursor now points at the entry that followed the removed one.
        if ((currentSlot == count()) && (count() > 0))
     	{
			currentSlot--;
     	}

        return(0);
}

//-----------------------------------------------------------------------
	public int remove(int pos)
{
		if (find(pos) != null)
		{
			remove();
		}
		
    	return(0);
}

//-----------------------------------------------------------------------
	public int remove(vObject obj)
{
		if (find(obj) != null)
		{
			remove();
		}
		
		return(0);
}

//-----------------------------------------------------------------------
	public boolean atHead()
{
	    if (currentSlot == 0)
		{
			return(true);
	    }
		else
		{
		    return(false);
	    }
}

//-----------------------------------------------------------------------
	public boolean atTail()
{
	    // False on an empty list, since 1 never equals 0.
	    if ((currentSlot + 1) == count())
		{
			return(true);
	    }
		else
		{
		    return(false);
	    }
}

}
