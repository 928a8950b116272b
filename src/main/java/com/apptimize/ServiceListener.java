package com.apptimize;

interface ServiceListener {
    // this process holds the cross-process lock
    void onActive();

    // another process holds the cross-process lock
    void onInactive();
}
