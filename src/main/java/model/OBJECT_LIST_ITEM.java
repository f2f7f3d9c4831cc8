/*
 * Reference-counted node of a doubly linked list; construct sets the count to 1, and release
 * unlinks the node through dealloc when the count reaches exactly 0.
 */
package model;

public class OBJECT_LIST_ITEM {
	OBJECT_LIST_ITEM next;
	OBJECT_LIST_ITEM prev;
	protected int retainCounter;
	void construct()
	{
		retainCounter = 1;
	}
    void dealloc(){
       //if state in list, remove from list
    	if( next != null )
    	{
    		next.prev = prev;
    	}
    	prev.next = next;
    	next = null;
    	prev = null;
    }
    public OBJECT_LIST_ITEM retain()
    {
    	retainCounter++;
    	return this;
    }
    public void release()
    {
    	retainCounter--;
    	if( retainCounter == 0 )
    		dealloc();
    }
}
