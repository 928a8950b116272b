package com.apptimize;

import android.app.Activity;

class SafeCallback implements ActivityCallback
{
  private final StateCache guard;
  private final ActivityCallback delegate;
  
  public SafeCallback(StateCache paramStateManager, ActivityCallback paramTracker$OnServerResponseReceivedCallback)
  {
    this.guard = paramStateManager;
    this.delegate = paramTracker$OnServerResponseReceivedCallback;
  }
  
  @Override
  public void run()
  {
    if ((this.guard != null) && (this.guard.isEnabled())) {
      return;
    }
    this.delegate.run();
    if ((this.guard != null) && (this.guard.isEnabled())) {
      Apptimize.onEnabled();
    }
  }
  
  @Override
  public void run(Activity paramActivity)
  {
    if ((this.guard != null) && (this.guard.isEnabled())) {
      return;
    }
    this.delegate.run(paramActivity);
    if ((this.guard != null) && (this.guard.isEnabled())) {
      Apptimize.onEnabled();
    }
  }
}
