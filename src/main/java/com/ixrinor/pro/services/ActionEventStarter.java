package com.ixrinor.pro.services;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ActionEventStarter {

    private Set<String> events = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private Set<String> eventsWithAction = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private Set<String> firedEvents = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     *  All registered events must be fired before action
     */
    public void registerEvent(String name) {
        events.add(name);
    }

    public void registerImmediateEvent(String name) {
        eventsWithAction.add(name);
    }

    public void callEvent(String name) {
        // Immediate events skip the fired set and run the action at once.
        if(!eventsWithAction.contains(name)) {
            firedEvents.add(name);
            // Checks that every registered event has fired, so the action runs again on each further
            // call while that holds.
            if(firedEvents.containsAll(events)) {
                action();
            }
        } else {
            action();
        }
    }

    /**
     * Reopens the count so the action can fire again once this name is fired again.
     */
    public void unCallEvent(String name) {
        firedEvents.remove(name);
    }

    public abstract void action();
}
