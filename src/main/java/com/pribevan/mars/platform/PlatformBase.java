package com.pribevan.mars.platform;

/**
 * An outside platform the Mars login goes through.
 */
public abstract class PlatformBase {
    public abstract void Login(String[] args);
}
