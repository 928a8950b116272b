package com.apptimize;

class UserIdentifier {

    public String sessionKey;
    final EventDispatcher outer;

    UserIdentifier(EventDispatcher outer) {
        this.outer = outer;
        sessionKey = null;
    }

    /**
     * Stores the key and dispatches an update carrying the encoded value; an empty value is passed on as is.
     *
     * @param key   Name of the property that was updated.
     * @param value Value of the property that was updated.
     */
    public void trackUpdate(final String key, final String value) {
        if (key == null) {
            return;
        }

        sessionKey = key;
        String encodedValue = "".equals(value) ? "" : CodecUtils.encryptWithPublicKey(value);
        outer.dispatch(EventType.USER_UPDATE, new PropertyUpdate(this, key, encodedValue));
    }

}
