package com.tordefen.obdlibrary.event;

/**
 * Events posted to the {@link EventDispatcher} are notified to entities implementing this interface. Each event transports
 * some information about itself.
 */
public  interface EventListener {
	
	
	/**
	 * This method is called every time an event matching the listener's event mask is dispatched.
	 */
	public void onEvent(EventMessage evento);
	
}
