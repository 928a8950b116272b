/*
 * A single no-argument callback with no return value.
 */
package com.apptimize;

public abstract interface Callback
{
  public abstract void invoke();
}
