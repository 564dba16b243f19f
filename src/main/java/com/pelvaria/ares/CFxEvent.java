/*
 * Base for events; each subclass supplies the work run by Process.
 */
package com.pelvaria.ares;

public abstract class CFxEvent
{
    abstract void Process();
}
