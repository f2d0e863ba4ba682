package com.pribevan.mars.core.view;

/**
 * A board drawn on a surface.
 */
public abstract class DrawingBordBase {
}
