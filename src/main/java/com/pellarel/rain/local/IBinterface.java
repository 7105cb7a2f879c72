/*
 * Declares two no-argument void callbacks, transfermsg and refreshAlive, for implementing classes.
 */
package com.pellarel.rain.local;

public interface IBinterface {
    
    
    public void transfermsg();

    public void refreshAlive();
}
