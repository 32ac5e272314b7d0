// Stand-in for the Growthbeat messaging SDK's swipe message.
package com.growthbeat.message.model;

public class SwipeMessage extends Message {

    public SwipeMessage() {
        super(c_2.swipe);
    }
}
