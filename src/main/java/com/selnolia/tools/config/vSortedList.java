package com.selnolia.tools.config;

/**
 * Keeps elements ordered by name with String.compareTo; every insert path is routed through the
 * binary insert, so positions are ignored.
 */
public class vSortedList extends vList
{
	// A constant, so it already holds while vList's copy constructor inserts through insert.
	private static final boolean allowDuplicates = true;

//-----------------------------------------------------------------------
	public vSortedList()
{
	    super();
}

//-----------------------------------------------------------------------
	public vSortedList(String nme)
{
	    super(nme);
}

//-----------------------------------------------------------------------
	public vSortedList(int initialSize)
{
	    super(initialSize);
}

//-----------------------------------------------------------------------
	public vSortedList(
		int initialSize,
		String nme)
{
	    super(initialSize, nme);
}

//-----------------------------------------------------------------------
	public vSortedList(vList original)
{
	    super(original);
}

//-----------------------------------------------------------------------
	public vSortedList(
		vList original,
		String nme)
{
	    super(original, nme);
}

//-----------------------------------------------------------------------
	public int compare(
		String key, 
		vObject obj)
{	
		return(key.compareTo(obj.Name()));
}

//-----------------------------------------------------------------------
	public int compare(
		vObject obj, 
		vObject obj2)
{	
		return(obj.Name().compareTo(obj2.Name()));
}

//-----------------------------------------------------------------------
	public int insert(vObject obj)
{
		int ret = 0;
		int top = 0;
		// Names must be non-null, or compare throws.
		int bottom = count() - 1;
		
		// if the list is empty, just put it in.
		if (count() == 0)
		{
			return(super.insertAfter(obj));
		}
		
		for(;;)
		{
			int i = top + (bottom-top)/2;

			// compare to middle object
			int comp = compare(obj, find(i));
			
			// Once the range has narrowed to one slot, the new object goes before or after it by
			// the final compare.
			if (top >= bottom)
			{
				// check if at the last one.
				if (comp < 0)
				{
					// obj < find(i) so place before; 
					ret = super.insert(obj);
				}
				else
				{
					if ((comp > 0) || allowDuplicates)
					{
						// obj > find(i) so place after; or
						// obj = find(i) and duplicates allowed
						ret = super.insertAfter(obj);
					}
					else
					{
						// obj == find(i) and duplicates not allowed
						ret = -1;
					}
				}
				
				break;
			}

			// When bottom drops below top, the next loop sees top >= bottom and compares against
			// slot top, which still lies inside the list.
			if (comp < 0)
			{
				// obj < find(i)
				bottom = i - 1;
			}
			else
			{
				if (comp > 0)
				{
					// obj > find(i)
					top = i + 1;
				}
				else
				{
					// Note that if we allow duplicates then we must
					// place this object at the last instance
					// of duplicates.
					// We search forward from here.
					vObject findObj;
					
					if (allowDuplicates)
					{
						// Walks forward past equal names so a new duplicate goes after all of
						// them, keeping equal names in insertion order.
						while ((findObj = next()) != null)
						{
							if ((comp = compare(obj, findObj)) != 0)
							{
								// We've found the first
								// object which is larger than the
								// current compare object.
								return(super.insert(obj));
							}
						}

						// The run of equals reached the end, and next left the cursor on the last
						// element.
						ret = super.insertAfter(obj);
					}
					else
					{
						// obj == find(i)
						ret = -1;
					}
					break;
				}
			}
		}

		return(ret);
}

//-----------------------------------------------------------------------
	public int insertAfter(vObject obj)
{
	    return(insert(obj));
}

//-----------------------------------------------------------------------
	public int insert(
		vObject obj, 
		int pos)
{
	    // The position is ignored so order can not be broken.
	    return(insert(obj));
}

//-----------------------------------------------------------------------
	public vObject find(String key)
{
		int top = 0;
		int bottom = count() - 1;
		boolean found = false;
		vObject retObj = null;

		if (count() == 0)
		{
			return(null);
		}

		while (!found)
		{
			int i = top + (bottom-top) / 2;
			vObject obj = find(i);
			int comp = compare(key, obj);

			// A one-slot range that does not match ends the search with null.
			if (top >= bottom)
			{
				if (comp != 0)
				{
					break;
				}
			}

			if (comp < 0)
			{
				// key < find(i)
				bottom = i - 1;
			}
			else
			{
				if (comp != 0)
				{
					// key > find(i)
					top = i + 1;
				}
				else 
				{
					// Find the first instance of duplicates
					vObject lastObj = obj;
					
					// Steps back over equal names so the first duplicate is returned and current.
					while(i > 0)
					{
						if (((obj = find(i-1)) == null) || 
							(compare(key, obj) != 0))
						{
							found = true;
							break;
						}

						i--;
						lastObj = obj;
					}

					// With i at 0 the loop never sets found, but the break below still ends the
					// search.
					find(i);
					retObj = lastObj;
					break;
				}
			}
		}

		return(retObj);
}
}
