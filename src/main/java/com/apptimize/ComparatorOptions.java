package com.apptimize;

/**
 * Options for matching attribute maps: supplies the value of an attribute that the compared map lacks.
 */
class ComparatorOptions implements ValueSource {

    /** An attribute the compared map lacks has no value, so it matches only a null attribute. */
    @Override
    public Object valueFor(String key) {
        return null;
    }
}
