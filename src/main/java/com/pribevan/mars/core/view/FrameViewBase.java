/*
 * Base of the SDK's frames. The constructor inflates the named layout with MarsMain's context and
 * wires the shared title bar to ViewMgr. Subclasses fill in the Do* hooks, which Visible, Hide,
 * Destroy and Update call after their own work. Pending hide and destroy are tracked by two flags,
 * set through SetFlagHide and SetFlagDestroy and read through IsHide and IsDestroy.
 */
package com.pribevan.mars.core.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.ViewMgr;

/**
 * A frame: its layout, inflated by name, with the root title bar every frame layout includes. The
 * title bar's back button steps back to the previous frame and its close button closes the frames,
 * unless the frame sets its own listeners.
 */
public abstract class FrameViewBase {
    protected View _view;
    private Object[] _viewArgs = null;
    private boolean _flagHide = false;
    private boolean _flagDestroy = false;

    public FrameViewBase(String layoutName) {
        _view = LayoutInflater.from(MarsMain.Instance().GetContext()).inflate(UjTools.GetResourceId("layout", layoutName), null);
        // The frame's own key listener gets the back key while the frame holds the focus.
        _view.setFocusableInTouchMode(true);
        _view.requestFocus();
        // With no earlier frame in ViewMgr, the back button does nothing.
        setButtonOnClickListener("btnRootBack", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewMgr.Instance().ContainsPreviousFrames())
                    ViewMgr.Instance().BackToPreviousFrame();
            }
        });
        // A subclass replaces this by calling SetRootBtnCloseOnClicklistener again; the close goes
        // to ViewMgr as a message rather than closing frames here.
        SetRootBtnCloseOnClicklistener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewMgr.Instance().SendMessageToViewMgr(ViewMgr.MSG_CLOSE_ALL_FRAMES, null);
            }
        });
    }

    protected abstract void DoVisible();

    protected abstract void DoHide();

    protected abstract void DoDestroy();

    protected abstract void DoUpdate(Object[] args);

    public abstract boolean IsProtected();

    /**
     * The view with that id name in the frame, or null.
     */
    public View GetComponent(String idName) {
        return _view.findViewById(UjTools.GetResourceId("id", idName));
    }

    public View GetView() {
        return _view;
    }

    public void Visible() {
        // Visible is the only place that clears _flagHide; Hide leaves the flag as it is.
        _flagHide = false;
        _view.setVisibility(View.VISIBLE);
        _view.requestFocus();
        DoVisible();
    }

    public void Hide() {
        // GONE, unlike INVISIBLE, also frees the space the frame took in its parent's layout.
        _view.setVisibility(View.GONE);
        DoHide();
    }

    public void Destroy() {
        // Only runs the hook; _flagDestroy is set separately through SetFlagDestroy and is never
        // cleared.
        DoDestroy();
    }

    public void Update(Object[] args) {
        // The args are stored before the hook runs, so get_viewArgs returns them both during and
        // after DoUpdate.
        _viewArgs = args;
        DoUpdate(args);
    }

    public Object[] get_viewArgs() {
        return _viewArgs;
    }

    public void SetFlagHide() {
        _flagHide = true;
    }

    public void SetFlagDestroy() {
        _flagDestroy = true;
    }

    public boolean IsHide() {
        return _flagHide;
    }

    public boolean IsDestroy() {
        return _flagDestroy;
    }

    protected void setButtonOnClickListener(String idName, View.OnClickListener listener) {
        View button = GetComponent(idName);
        // Missing buttons are skipped, so a layout may leave out btnRootBack or btnRootClose.
        if (button != null)
            button.setOnClickListener(listener);
    }

    /**
     * The id must name a TextView, since the found view is cast directly.
     */
    protected void setTextViewWithString(String idName, String text) {
        ((TextView) GetComponent(idName)).setText(text);
    }

    protected void SetRootTitleText(String text) {
        ((TextView) GetComponent("textRootTitle")).setText(text);
    }

    protected void SetRootTitleVisibility(int visibility) {
        GetComponent("textRootTitle").setVisibility(visibility);
    }

    protected void SetRootUJIconVisibility(int visibility) {
        GetComponent("imgRootUJIcon").setVisibility(visibility);
    }

    protected void SetRootBtnBackVisibility(int visibility) {
        GetComponent("btnRootBack").setVisibility(visibility);
    }

    protected void SetRootBtnCloseOnClicklistener(View.OnClickListener listener) {
        setButtonOnClickListener("btnRootClose", listener);
    }
}
