/*
 * Wraps an ActivityCallback so that it runs only while its StateCache is absent or not enabled.
 * Apptimize.onEnabled is called if the cache is enabled once the delegate returns.
 */
package com.apptimize;

import android.app.Activity;

class SafeCallback implements ActivityCallback
{
  private final StateCache guard;
  private final ActivityCallback delegate;
  
  public SafeCallback(StateCache guard, ActivityCallback delegate)
  {
    this.guard = guard;
    this.delegate = delegate;
  }
  
  @Override
  public void run()
  {
    // A null guard never blocks the call.
    if ((this.guard != null) && (this.guard.isEnabled())) {
      return;
    }
    this.delegate.run();
    // Rechecked after the call, so onEnabled fires only when the delegate's run left the state
    // enabled.
    if ((this.guard != null) && (this.guard.isEnabled())) {
      Apptimize.onEnabled();
    }
  }
  
  @Override
  public void run(Activity activity)
  {
    // The same before-and-after check applies to the variant that takes an Activity.
    if ((this.guard != null) && (this.guard.isEnabled())) {
      return;
    }
    this.delegate.run(activity);
    if ((this.guard != null) && (this.guard.isEnabled())) {
      Apptimize.onEnabled();
    }
  }
}
