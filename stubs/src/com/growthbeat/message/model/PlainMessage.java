// Stand-in for the Growthbeat messaging SDK's plain message.
package com.growthbeat.message.model;

public class PlainMessage extends Message {

    public PlainMessage() {
        super(c_2.plain);
    }
}
