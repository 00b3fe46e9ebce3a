// Stand-in for the framework messenger's subscriber contract.
package com.adventnet.mfw.message;

public interface MessageListener {

    /** Called with each message published to a topic the listener subscribed to. */
    void onMessage(Object message);
}
