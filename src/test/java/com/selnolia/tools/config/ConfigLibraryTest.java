/*
 * Unit tests for the config package's list and property classes, called directly in this JVM. They
 * cover order, cursor and clear behaviour of vList and vSortedList, the typed getters of
 * vAssociationSet, and StringReplacer filling %name% placeholders. Two helpers support them: one
 * builds a list by calling insertAfter with a new vObject for each name, and the other renders a
 * list as a bracketed, comma-separated string of names so each check is one assertEquals.
 */
package com.selnolia.tools.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ConfigLibraryTest
{
    static String names(vList list)
    {
        StringBuilder names = new StringBuilder("[");
        // Walks by index with count and get rather than the list's cursor.
        for (int i = 0; i < list.count(); i++)
        {
            names.append(i > 0 ? ", " : "").append(list.get(i).Name());
        }
        return names.append("]").toString();
    }

    static void add(vList list,String... names)
    {
        for (String name : names)
        {
            list.insertAfter(new vObject(name));
        }
    }

    @Test
    public void sortedListKeepsOrderAndFindsTheFirstDuplicate()
    {
        vSortedList list = new vSortedList();
        vObject firstB = new vObject("b");
        list.insert(new vObject("c"));
        list.insert(firstB);
        list.insert(new vObject("a"));
        list.insert(new vObject("b"));
        // Equal names keep their insertion order, so find returns the b inserted first, and it
        // returns null when no name matches.
        assertEquals("[a, b, b, c]",names(list));
        assertSame(firstB,list.find("b"));
        assertNull(list.find("x"));
    }

    @Test
    public void associationSetReturnsTypedValuesAndRefusesOtherTypes() throws vException
    {
        vAssociationSet set = new vAssociationSet();
        set.setProperty("port",8080);
        set.setProperty("host","localhost");
        set.setProperty("ratio",0.5);
        // Each getter returns the type given to setProperty. Asking for a string from an int entry
        // throws vException instead of converting.
        assertEquals(8080,set.getIntProperty("port"));
        assertEquals("localhost",set.getStringProperty("host"));
        assertEquals(0.5,set.getDoubleProperty("ratio"),0.0);
        try
        {
            set.getStringProperty("port");
            fail("a number read as a string");
        }
        catch (vException e)
        {
            // expected
        }
    }

    @Test
    public void processStringFillsEveryName()
    {
        vAssociationSet set = new vAssociationSet();
        set.setProperty("who","world");
        // Every occurrence of a known name is replaced, and an unknown name is left with its
        // percent signs.
        assertEquals("Hello world, world! %other%",new StringReplacer().ProcessString(set,"Hello %who%, %who%! %other%"));
    }

    @Test
    public void clearedListTakesNewElements()
    {
        vList list = new vList();
        add(list,"a","b","c");
        list.clear();
        // After clear the cursor is back at the head, so the next insertAfter starts a fresh list
        // rather than touching freed nodes.
        assertTrue(list.atHead());
        add(list,"d");
        assertEquals("[d]",names(list));

        vSortedList sorted = new vSortedList();
        add(sorted,"a","b","c");
        sorted.clear();
        sorted.insert(new vObject("d"));
        assertEquals("[d]",names(sorted));
    }

    @Test
    public void sortedCopyKeepsDuplicates()
    {
        vList original = new vList();
        add(original,"b","a","b","c","a");
        // Both copy constructors, with and without a name, sort the elements and keep every
        // duplicate.
        assertEquals("[a, a, b, b, c]",names(new vSortedList(original)));
        assertEquals("[a, a, b, b, c]",names(new vSortedList(original,"copy")));
    }

    @Test
    public void sortedFindLeavesTheCursorOnTheElementFound()
    {
        vSortedList list = new vSortedList();
        add(list,"d","c","b","a");
        // find leaves the cursor on the element it found, so remove deletes c rather than some
        // other element.
        list.find("c");
        list.remove();
        assertEquals("[a, b, d]",names(list));

        add(list,"b");
        // With two b elements present, find stops on the first one and current returns that same
        // object.
        vObject first = list.find("b");
        assertSame(first,list.current());
    }
}
