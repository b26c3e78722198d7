/*
 * Pairs an EventListener with the mask EventDispatcher tests before calling it; the fields are
 * package-visible so the dispatcher reads listener directly. For a null listener, an error is
 * logged and both fields stay null.
 */
package com.tordefen.obdlibrary.event;

import com.tordefen.obdlibrary.log.AppLogger;

public class ListenerEntry
{
    final EventDispatcher dispatcher;
    EventListener listener;
    private Integer eventMask;

    public ListenerEntry(EventDispatcher dispatcher, EventListener listener, int eventMask)
    {
        this.dispatcher = dispatcher;
        this.listener = null;
        this.eventMask = null;
        if (listener == null)
        {
            AppLogger.error("EventDispatcher",    "Can't create an EventListenerElement, EventListener is null");
            return;
        }
        this.listener = listener;
        this.eventMask = eventMask;
    }

    public int getEventMask()
    {
        return this.eventMask;
    }
}
