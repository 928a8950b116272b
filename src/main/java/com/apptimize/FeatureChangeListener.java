package com.apptimize;

/**
 * Receives, from {@link FeatureSet#diff}, each experiment the user entered or left and tells
 * the app's enrollment listener.
 */
class FeatureChangeListener {
    final StateProvider outer;

    FeatureChangeListener(StateProvider provider) {
        outer = provider;
    }

    void onEnrolled(AbVariant variant) {
        StateProvider.notifyEnrolled(outer, variant);
    }

    void onUnenrolled(AbVariant variant) {
        StateProvider.notifyUnenrolled(outer, variant, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
    }
}
