/*
 * Abstract View for a background surface; subclasses take drawing boards by id and deliver message
 * ids with string args to them.
 */
package com.pribevan.mars.core.view;

import android.content.Context;
import android.view.View;

/**
 * A background view that holds drawing boards.
 */
public abstract class SurfaceViewBase extends View {
    public SurfaceViewBase(Context context) {
        super(context);
    }

    public abstract void addBordToSyncQueue(int boardID, DrawingBordBase bord);

    public abstract void SendMessageToBoard(int boardID, int msgID, String[] args);
}
