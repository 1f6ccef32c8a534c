package com.evdenix.foundation.outside;

/**
 * Test fixture: a public constructor of a class that JavaClass's package can't reach.
 */
class Hidden {
    public Hidden() {
    }
}
