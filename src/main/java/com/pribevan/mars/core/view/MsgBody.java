package com.pribevan.mars.core.view;

/**
 * The args of a message to the view manager.
 */
public class MsgBody {
    public String[] args;

    public MsgBody(String[] args) {
        this.args = args;
    }
}
