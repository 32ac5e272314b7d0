// Stand-in for the Growthbeat messaging SDK's in-app message: a message of one type that travels
// in an Intent.
package com.growthbeat.message.model;

import java.io.Serializable;

public abstract class Message implements Serializable {

    public enum c_2 {
        plain, card, swipe
    }

    private final c_2 type;

    protected Message(c_2 type) {
        this.type = type;
    }

    public c_2 g() {
        return type;
    }
}
