/*
 * Holds the app's custom permission name as a constant, so code can refer to it without repeating
 * the string.
 */
package com.pellarel.smallraindrops.again;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.pellarel.smallraindrops.permission.JPUSH_MESSAGE";
    }
}
