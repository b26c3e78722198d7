/*
 * Keeps one shared dispatcher that queues EventMessage objects, at most 500 at a time, and
 * delivers them through its Sequencer states. postEvent appends an event and moves the sequencer
 * to state 1. Each state-1 step takes the head of the queue and offers it to foreground listeners
 * first, then background ones. A listener gets the event only when its mask ANDed with the event
 * type is nonzero. The step stays in state 1 while events remain and returns to idle (-1) once the
 * queue is empty.
 */
package com.tordefen.obdlibrary.event;

import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.sequencer.SequenceStep;
import com.tordefen.obdlibrary.sequencer.Sequencer;

import java.util.Enumeration;
import java.util.Vector;

public class EventDispatcher extends Sequencer {
	/**
	 * Created eagerly and the constructor is private, so every caller reaches this one object
	 * through getInstance.
	 */
	private static EventDispatcher instance= new EventDispatcher();
	private Vector foregroundListeners;
	private Vector backgroundListeners;
	private Vector eventQueue;	
	/**
	 * postEvent drops events beyond this many queued ones and logs an error instead of blocking
	 * the caller.
	 */
	private final static int MAX_EVENTS_IN_QUEUE=500;
	
	
	private EventDispatcher()
	{
		foregroundListeners=new Vector(); 
		backgroundListeners=new Vector();
		eventQueue=new Vector();		
		
	}


	/**
	 * @return the instance
	 */
	public static EventDispatcher getInstance() {
		return instance;
	}

	@Override
	public void onStart() {
		

	}

	@Override
	public void onStop() {
		

	}

	@Override
	public SequenceStep stepFor(int state) {
		
		SequenceStep ret=null;
		AppLogger.debug("EventDispatcher", "Process State:" + state);		
		switch (state) {
		case -1: // idle
			// Idle waits with a very large value; dispatching resumes when postEvent calls
			// goToState(1).
			ret =new SequenceStep(-1,15768000000000L);
			break;
		case 1: // dispatch the queued events
			// The head is removed before dispatch, so an event a listener posts from inside
			// onEvent queues behind the remaining ones and the current event is never delivered
			// twice.
			if (eventQueue.size()>0)
			{				
				EventMessage msg= (EventMessage) eventQueue.elementAt(0);
				eventQueue.removeElementAt(0);
				dispatchEvent(msg);
			}
			// With three queued events, state 1 runs three times with a zero wait, then returns to
			// -1.
			if (eventQueue.size()>0)
				ret =new SequenceStep(1,0);
			else
				ret =new SequenceStep(-1,0);
			break;
			
		// Any unknown state falls back to idle.
		default:
			AppLogger.warn("EventDispatcher",  "processState() state=" + state + " is not supported");
			ret =new SequenceStep(-1,0);
			break;
		}
			
		return ret;
	}
				
	

	/**
	 * Mask check example: mask 0x101 with type 256 gives 0x100, so the event is delivered; type 2
	 * gives 0, so it is skipped. Each call has its own try, so one throwing listener does not stop
	 * the rest, and every matching foreground listener runs before any background one.
	 */
	private void dispatchEvent(EventMessage event) {
		
		Enumeration elements=foregroundListeners.elements();		
		while(elements.hasMoreElements())
		{
			try
			{
				ListenerEntry listener=(ListenerEntry)elements.nextElement();
				if ((listener.getEventMask() & event.getType())!=0)
					listener.listener.onEvent(event);
				
			}catch(Exception ie)
			{
				AppLogger.error("EventDispatcher", "E178",ie);
			}
		}		
					
		
		elements=backgroundListeners.elements();		
		while(elements.hasMoreElements())
		{
			try
			{
				ListenerEntry listener=(ListenerEntry)elements.nextElement();
				if ((listener.getEventMask() & event.getType())!=0)
					listener.listener.onEvent(event);
				
			}catch(Exception ie)
			{
				AppLogger.error("EventDispatcher", "E190",ie);
			}
		}		
		
	}
	

	
	/**
	 * Every accepted post calls goToState(1), even when dispatching is already under way.
	 */
	public void postEvent(EventMessage event) {
		if (eventQueue.size()<MAX_EVENTS_IN_QUEUE)
		{
			eventQueue.addElement(event);
			AppLogger.debug("EventDispatcher", instance + " notifyEvents() called,  Event= "+event.getType() + " " + event.getDescription());
			goToState(1);
		}
		else
			AppLogger.error("EventDispatcher",   "Dispatcher full, not possible to notify this event");
			
		
	}

	
	
	
	/**
	 * Matches by reference and removes only the first matching entry, searching foreground before
	 * background, so a listener added twice needs two calls.
	 */
	public void removeListener(EventListener listener) {
		
		
		if (listener!=null)
		{
			Boolean listenerFound=false;
			
			Enumeration elements=foregroundListeners.elements();
			while(elements.hasMoreElements())
			{
				ListenerEntry listenerInTable=(ListenerEntry)elements.nextElement();
				if (listenerInTable.listener==listener)
				{
					listenerFound=true;
					foregroundListeners.removeElement(listenerInTable);
					break;
				}
			}	
			
			
			if (listenerFound==false)
			{
				Enumeration elements2=backgroundListeners.elements();
				while(elements2.hasMoreElements())
				{
					ListenerEntry listenerInTable=(ListenerEntry)elements2.nextElement();
					if (listenerInTable.listener==listener)
					{
						listenerFound=true;
						backgroundListeners.removeElement(listenerInTable);
						break;
					}
				}				
			}			
			
			if (!listenerFound)											
				AppLogger.error("EventDispatcher",   "removeListener(), Not able to find :" + listener);
						
		}
		else
			AppLogger.error("EventDispatcher",  "Impossible to remove this listener, reference is null");
		
	}

	
	
	
	/**
	 * Registers the listener in the foreground list.
	 */
	public void addListener(EventListener listener, int eventMask) {
		addListener(listener,eventMask,true);
		
	}
	
	/**
	 * This method register an {@link EventListener} to the EventDispatcher. It is important to call the method {@link EventDispatcher#removeListener(EventListener)} when the EventListener is in idle state, 
	 * to avoid memory leak. 
	 * 
	 * @param listener This is the {@link EventListener} to be registered
	 * @param eventMask This is the event mask registered i.e if (EventMask1 & EventMask2)!=0 is dispatched the EventListener.onEvent(EventMessage) method
	 * @param isForeground if true add this listener with a higher priority, 
	 */
	public void addListener(EventListener listener, int eventMask,boolean isForeground) {		
		
		if (listener==null)
		{
			AppLogger.error("EventDispatcher",   "Not possible to add this listener, reference is null");
			return;
		}	
		
		// Duplicates are not checked, so adding the same listener twice makes it receive each
		// matching event twice.
		if (isForeground)
			foregroundListeners.addElement(new ListenerEntry(this,listener,eventMask));
		else
			backgroundListeners.addElement(new ListenerEntry(this,listener,eventMask));
		
	}	
}
