// Stand-in for the Growthbeat messaging SDK's card message.
package com.growthbeat.message.model;

public class CardMessage extends Message {

    public CardMessage() {
        super(c_2.card);
    }
}
