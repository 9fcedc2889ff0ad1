package net.jalsavo.basekit;

/**
 * Plain mutable holder; action stays null and events 0 until assigned.
 */
public class ActionTarget {
    public Object target;
    public String action;
    public int events;
}
