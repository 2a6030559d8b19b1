package com.selnolia.tools.config;

/**
 *  Container Class
 *
 *  Containers are collections of vObjects
 *
 *  Please see the comments under each of the functions for more information
 */
public interface vContain
{  
    //  Access and Traversal ...

    /**
     *  Return to first item in the list
     */
    vObject first();

    /**
     *  Return the current item in the list
     */
    vObject current();

    /**
     *  Return the next item in the list
     */
    vObject next();

    /**
     *  Return the previous item in the list
     */
    vObject prev();

    /**
     *  Return last item in the list
     */
    vObject last();

    //  Access items by position ...

    /**
     *  Return count amount of items in the list
     */
    int count();


    /**
     *  Clear the list
     */
    int clear();

    /**
     *  Locate a specified  vObject at position "index"
     *
     *  @note
     *  If an object at position index exists in the 
     *  list it will make its position the current position
     *  and return it.
     *  If it is not found, it will return null 
     *  Care should be taken if removing or adding and position is linked to
     *  an object in the list - objects after the one removed or added
     *  will shift along one position. Objects need to be located
     *  each time by name or it those happen in the list during use
     */
    vObject find(int index);


    /**
     * Same contract as find(int), including moving the current position.
     */
    vObject get(int index);


    /**
     *  Find item by name. 
     *  Returns null if not found
     */

    vObject find(String name);


    /**
     *  Find an object using its reference.
     *  Returns null if not found
     */
    vObject find(vObject elem);


    /**
     *  Return the index in the list of an object
     *
     *  @note
     *  Return -1 if the object is not found else it returns
     *  the position of the object in the list
     */

    int findIndex(vObject elem);


    /**
     *  Insert an Item at the current position
     *
     *  @note
     *  The inserted item is relative so that :
     *
     *  Collection === (Fred->Fred->John)
     *  the operation insert(Mary) at pos 1
     *
     *  would result in :
     *
     *  Collection === (Fred->Mary->Fred->john)
     *
     */
    int insert(vObject elem);


    //  Insert at position
    int insert(vObject elem, int index);

    //
    //  The Insert after is required for using for loops.
    //
    //  The current position in the list will be incremented to the newly
    //  inserted item - this helps add items to a list
    //  while iterating through the list adding items
    //  after the one located in the list.
    //
    //  Note that unless you use the List find() function in a loop to
    //  find an object before starting to add items, what you are adding
    //  may be shifting along as you insert and could have an adverse
    //  impact upon a for loop which is using the list index
    //
    int insertAfter(vObject elem); 



    /**
     *  Remove the item at the current position in the list
     */
    int remove();

    //  Remove an item by position
    int remove(int index);

    /**
     *  Remove an item by reference
     *
     *  @note
     *  Unlike with the "first", "next" etc calls, you don't need to
     *  locate it first - it will attempt to remove it from any
     *  part of a list it resides in
     */
    int remove(vObject elem);

    /**
     *  Is the current position at the head of the list
     */
    boolean atHead();
    /**
     * True when the current position is the last element.
     */
    boolean atTail();

}
