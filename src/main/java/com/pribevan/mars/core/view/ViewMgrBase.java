/*
 * Keeps the program's frames in one shared full-screen dialog, with a back stack of frame IDs, and
 * adds surfaces to the main layout with boards recorded against them. SwitchFrame posts
 * DoSwitchFrame to the UI thread. There it either shows a frame that is already registered, or
 * flags the registered frames, hides and destroys them, then builds and registers a new frame
 * through the abstract CreateFrame. _currentFrameID, _registerFrame and _frameQueue are shared by
 * all the switch, back and clear methods, and 0 means no current frame. Messages posted to
 * GetHandler are sent to one of 256 processors, chosen by msg.what.
 */
package com.pribevan.mars.core.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.PluginBase;
import com.pribevan.mars.platform.MarsPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 View 分成Frame/Surface，Frame包前台UI，
 Surface为背景，负责包含所有Bord，Surface之间共享，Bord实例在Surface中
 若SwitchFrame时，会去除原本Frame，清前一Frame
 SwitchFrame为DialogFrame 若要实现多个独立Frame 使用RegisterFrame
 名词：
 SubFrame:共用之，弹窗UI风格
 Frame:独占之，窗口UI风格
 Bord:绘图
 */
public abstract class ViewMgrBase {
    /**
     * Holds the manager only weakly, so handleMessage does nothing once the manager has been
     * collected.
     */
    private final MyHandler _handler;
    private Dialog _dialog;
    /**
     * 多弹窗使用
     */
    private Map<Integer, FrameViewBase> _registerFrame;
    /**
     * Scratch list reused by DestroyFrames, so that frames are removed from _registerFrame only
     * after the iteration over it ends.
     */
    private List<Integer> _destroy;
    /**
     * Used as a stack: push, removeFirst and getFirst all work on the head, which is the most
     * recent previous frame ID.
     */
    private Deque<Integer> _frameQueue;
    /**
     * 记录当前弹窗ID
     */
    private int _currentFrameID;
    /**
     * Each surface added here is also added to the main layout by RegisterSurface.
     */
    private Map<Integer, SurfaceViewBase> _registerSerface;
    /**
     * Maps a board ID to the ID of the surface that holds it, for SendMessageToBoard.
     */
    private Map<Integer, Integer> _registerBord;
    /**
     * Indexed by Message.what, so it is only valid for 0 to 255.
     */
    protected MessageProcesser[] _msgProcessers;
    protected MessageProcesser _default;
    private static boolean showdialog = false;

    public ViewMgrBase() {
        _currentFrameID = 0;
        _registerSerface = null;
        _registerBord = null;

        _default = new MessageProcesser() {
            @Override
            public void DoProcess(MsgBody body) {
                System.out.println("!!!None process message");
            }
        };
        _handler = new MyHandler(this);
        _registerFrame = new HashMap<Integer, FrameViewBase>();
        _destroy = new ArrayList<Integer>();
        _registerSerface = new HashMap<Integer, SurfaceViewBase>();
        _registerBord = new HashMap<Integer, Integer>();
        _frameQueue = new ArrayDeque<Integer>();
        // Every slot starts as _default, so a message with no processor set only prints a notice.
        _msgProcessers = new MessageProcesser[256];
        for (int i = 0; i < 256; i++)
            _msgProcessers[i] = _default;
    }

    public abstract DrawingBordBase CreateDrawingBord(int boardID);

    public abstract FrameViewBase CreateFrame(int frameID, Object[] args);

    public abstract SurfaceViewBase CreateSurface(int surfaceID);

    /**
     * Built lazily on first use and then reused by every frame. It is not cancellable, so the back
     * key does not dismiss it, and it has a transparent background and no dimming behind it.
     */
    public Dialog GetDialog() {
        if (_dialog == null) {
            _dialog = new Dialog(MarsMain.Instance().GetContext(),
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            _dialog.setCancelable(false);
            _dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            _dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return _dialog;
    }

    public Handler GetHandler() {
        return _handler;
    }

    public FrameViewBase CreateFrame(int frameID) {
        return CreateFrame(frameID, null);
    }

    /**
     * Default switch: the current frame is hidden, not destroyed, and its ID is pushed for
     * BackToPreviousFrame.
     */
    public void SwitchFrame(final int frameID) {
        SwitchFrame(frameID, true, false, true, null);
    }

    public void SwitchFrame(final int frameID, boolean flag) {
        SwitchFrame(frameID, flag, false, true, null);
    }

    public void SwitchFrame(final int frameID, boolean flag, Object[] args) {
        SwitchFrame(frameID, flag, false, true, args);
    }

    /**
     * Runs later on the UI thread while holding the plugin sync lock, so the frame maps and the
     * stack are only changed there; the call returns before the switch happens.
     */
    public void SwitchFrame(final int frameID, final boolean hide, final boolean destroy, final boolean frameQueue, final Object[] args) {
        MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (PluginBase.Instance().GetSyncLock()) {
                    DoSwitchFrame(frameID, hide, destroy, frameQueue, args);
                }
            }
        });
    }

    public void SwitchFrame(final int frameID, Object[] args) {
        SwitchFrame(frameID, true, false, true, args);
    }

    /**
     * Worked case: current 3, then SwitchFrame(5) with hide true, destroy false, frameQueue true.
     * 3 is pushed. If 5 is registered, it is shown and updated and 3 is hidden. Otherwise 3 is
     * flagged hide and hidden, and 5 is created and registered. Either way the current ID becomes
     * 5.
     */
    private void DoSwitchFrame(int frameID, boolean hide, boolean destroy, boolean frameQueue, Object[] args) {
        // Applies the language that GetSDKLanguage returns again before any frame is shown or
        // built.
        UjTools.SetSDKLanguage(UjTools.GetSDKLanguage());
        boolean breplace = (frameID == _currentFrameID);
        if (frameQueue && _currentFrameID != 0 && breplace == false)
            _frameQueue.push(_currentFrameID);
        // With frameQueue false, as from BackToPreviousFrame, the top entry is popped, whether the
        // frame stepped back to is still registered or is built again below. removeFirst throws
        // NoSuchElementException if the stack is empty.
        if (!frameQueue && breplace == false)
            _frameQueue.removeFirst();

        // Switching to the current ID skips this branch, so that frame is always rebuilt below.
        if (IsExistFrame(frameID) && breplace == false) {
            FrameViewBase frameView = _registerFrame.get(frameID);

            // The dialog may have been dismissed by an earlier DestroyFrames, so it is shown again
            // before the content is set.
            if (!GetDialog().isShowing())
                GetDialog().show();
            frameView.Visible();
            frameView.Update(args);
            GetDialog().setContentView(frameView.GetView());
            // The outgoing frame is destroyed and unregistered only when destroy is set; otherwise
            // it is only hidden when hide is set, and it stays registered.
            if (destroy && _registerFrame.containsKey(_currentFrameID)) {
                FrameViewBase frameview_cur = _registerFrame.get(_currentFrameID);
                if (frameview_cur != null) {
                    _registerFrame.remove(_currentFrameID);
                    frameview_cur.Destroy();
                }
            } else if (hide && _registerFrame.containsKey(_currentFrameID)) {
                FrameViewBase frameview_cur = _registerFrame.get(_currentFrameID);
                if (frameview_cur != null)
                    frameview_cur.Hide();
            }
            _currentFrameID = frameID;
        } else {
            // Only flags are set here; HideFrames and DestroyFrames act on them after the loop. A
            // protected frame is never flagged for destroy, but it can be flagged hide.
            if (_registerFrame.size() > 0) {
                for (Map.Entry<Integer, FrameViewBase> entry : _registerFrame.entrySet()) {
                    if (entry != null) {
                        FrameViewBase view = entry.getValue();
                        if (view != null) {
                            if((!view.IsProtected()) & destroy)
                                view.SetFlagDestroy();
                            else if(hide)
                                view.SetFlagHide();
                        }
                    } else
                        System.out.println("!!!Destroy frame error, _registerFrame has null data.");
                }
            }
            try {

                // since call switch should clear current one
                if ((breplace == true) && _registerFrame.containsKey(frameID) && _registerFrame.get(frameID) != null)
                    _registerFrame.get(frameID).SetFlagDestroy();

                // Hiding must run before destroying, because DestroyFrames removes the frames that
                // are flagged for destroy.
                HideFrames();
                DestroyFrames();

                // The hide and destroy flags are set on the new frame as well, so the next switch
                // that builds a frame treats it in the same way.
                FrameViewBase frameView = CreateFrame(frameID, args);
                if (frameView != null) {
                    if (hide)
                        frameView.SetFlagHide();
                    if (destroy)
                        frameView.SetFlagDestroy();
                    RegisterFrame(frameID, frameView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The stack is cleared first, so there is nothing to go back to. Protected frames stay
     * registered.
     */
    protected void MarkAllFramesDestry() {
        ClearPreviousFrames();

        if (_registerFrame.size() > 0) {
            for (Map.Entry<Integer, FrameViewBase> entry : _registerFrame.entrySet()) {
                if (entry != null) {
                    FrameViewBase view = entry.getValue();
                    if (view != null && view.IsProtected() == false)
                        view.SetFlagDestroy();
                } else
                    System.out.println("!!!Destroy frame error, _registerFrame has null data.");
            }
            try {
                HideFrames();
                DestroyFrames();
                // The current ID is reset even if protected frames remain registered.
                _currentFrameID = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        new DoSystemGC().execute();
        // Runs even when no frames were registered.
        MarsMain.Instance().SendMessage("1", MarsPlatform.MARS_PLATFORM_MSG_LOGIN_VIEW_CLOSE, new String[0]);
    }

    /**
     * Each frame is updated again with the arguments it already holds.
     */
    protected void MarkAllFramesUpdate() {
        if (_registerFrame.size() > 0) {
            for (Map.Entry<Integer, FrameViewBase> entry : _registerFrame.entrySet()) {
                if (entry != null) {
                    FrameViewBase view = entry.getValue();
                    if (view != null)
                        view.DoUpdate(view.get_viewArgs());
                } else
                    System.out.println("!!!Update frame error, _registerFrame has null data.");
            }
        }
        new DoSystemGC().execute();
    }

    /**
     * Updates only the first entry whose key matches frameID, then stops.
     */
    protected void MarkFrameUpdate(int frameID, Object[] args) {
        if (_registerFrame.size() > 0) {
            for (Map.Entry<Integer, FrameViewBase> entry : _registerFrame.entrySet()) {
                if (entry != null) {
                    FrameViewBase view = entry.getValue();
                    if (view != null) {
                        if (frameID == entry.getKey()) {
                            view.DoUpdate(args);
                            break;
                        }
                    }
                } else
                    System.out.println("!!!Update frame error, _registerFrame has null data.");
            }
        }
        new DoSystemGC().execute();
    }

    /**
     * IDs are gathered first and removed afterwards, because removing from the HashMap while
     * iterating over its entry set would make the iterator fail.
     */
    private void DestroyFrames() {
        Iterator<Map.Entry<Integer, FrameViewBase>> iter = _registerFrame.entrySet().iterator();
        if (_registerFrame.size() <= 0)
            return;

        // Clears any IDs left over from an earlier run.
        if (_destroy.size() > 0)
            _destroy.clear();

        while (iter.hasNext()) {
            Map.Entry<Integer, FrameViewBase> entry = iter.next();
            if (entry != null) {
                FrameViewBase view = entry.getValue();
                if (view != null) {
                    if (view.IsDestroy())
                        _destroy.add(entry.getKey());
                }
            } else
                System.out.println("!!!Destroy frame error, _registerFrame has null data.");
        }

        if (_destroy.size() <= 0)
            return;

        // Destroy is called on each frame before it is unregistered, so the frame is still
        // reachable during its own teardown.
        for (int i = 0; i < _destroy.size(); i++) {
            int id = _destroy.get(i);
            FrameViewBase view = _registerFrame.get(id);
            if (view != null) {
                view.Destroy();
            }
            UnregisterFrame(id);
        }
        _destroy.clear();
        // Only reached when at least one frame was destroyed. Each was destroyed above, and the
        // frames left are still registered, so the dismiss listener set by the last RegisterFrame
        // is cleared first.
        GetDialog().setOnDismissListener(null);
        GetDialog().dismiss();
    }

    /**
     * Hides frames flagged for hide and also those flagged for destroy, which are removed
     * afterwards by DestroyFrames.
     */
    private void HideFrames() {
        Iterator<Map.Entry<Integer, FrameViewBase>> iter = _registerFrame.entrySet().iterator();
        if (_registerFrame.size() <= 0)
            return;

        while (iter.hasNext()) {
            Map.Entry<Integer, FrameViewBase> entry = iter.next();
            if (entry != null) {
                FrameViewBase view = entry.getValue();
                if (view != null) {
                    if (view.IsHide() || view.IsDestroy())
                        view.Hide();
                }
            } else
                System.out.println("!!!Destroy frame error, _registerFrame has null data.");
        }
    }

    /**
     * frameID must be registered; an unknown ID gives null here and the call throws a
     * NullPointerException.
     */
    public void HideFrame(int frameID) {
        _registerFrame.get(frameID).Hide();
    }

    public void ShowFrame(int frameID) {
        FrameViewBase view = _registerFrame.get(frameID);
        if (view != null)
            view.Visible();
    }

    /**
     * The show and dismiss listeners replace those set by any earlier call, so a dismiss destroys
     * only the frame registered last. The frame becomes current and is shown at once.
     */
    public void RegisterFrame(final int frameID, final FrameViewBase frame) {
        if (frame != null) {
            GetDialog().setContentView(frame.GetView());
            GetDialog().setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    frame.Visible();
                }
            });
            // Destroys only this frame on dismiss; it is not unregistered here.
            GetDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    frame.Destroy();
                }
            });
            GetDialog().show();
            _currentFrameID = frameID;
            _registerFrame.put(frameID, frame);
        }
    }

    public void UnregisterFrame(int frameID) {
        _registerFrame.remove(frameID);
    }

    public boolean IsExistFrame(int frameID) {
        return _registerFrame.containsKey(frameID);
    }

    public void SendMessageToFrame(int frameID, int msgID, String[] args) {
        if (!IsExistFrame(frameID))
            return;
        MarkFrameUpdate(frameID, args);
    }

    /**
     * Finds or creates the surface, then creates a board only if its ID is not yet recorded. A
     * board ID that is already on another surface is left there and not moved.
     */
    public void AddBordToSurface(int boardID, int surfaceID) {
        SurfaceViewBase surface = null;
        if (_registerSerface.containsKey(surfaceID)) {
            surface = _registerSerface.get(surfaceID);
        } else {
            surface = CreateSurface(surfaceID);
            if (surface != null)
                RegisterSurface(surfaceID, surface);
        }
        if (surface == null) {
            UjLog.LogErr("!!! Surface ID[" + surfaceID + "] is null.");
            return;
        }
        if (!_registerBord.containsKey(boardID)) {
            surface.addBordToSyncQueue(boardID, CreateDrawingBord(boardID));
            RegisterBord(boardID, surfaceID);
        }
    }

    /**
     * Adds the view to the main layout as well, so each surface ID should be registered only once.
     */
    public void RegisterSurface(int surfaceID, SurfaceViewBase surface) {
        _registerSerface.put(surfaceID, surface);
        MarsMain.Instance().MainLayout().addView(surface);
    }

    public void UnreqisterSurface(int surfaceID) {
        _registerSerface.remove(surfaceID);
    }

    public void RegisterBord(int boardID, int surfaceID) {
        _registerBord.put(boardID, surfaceID);
    }

    public void UnregisterBord(int boardID) {
        _registerBord.remove(boardID);
    }

    /**
     * boardID must be registered; otherwise unboxing the null surface ID throws a
     * NullPointerException.
     */
    public void SendMessageToBoard(int boardID, int msgID, String[] args) {
        int surfaceID = _registerBord.get(boardID);
        _registerSerface.get(surfaceID).SendMessageToBoard(boardID, msgID, args);
    }

    public FrameViewBase GetFrameById(int frameID) {
        return _registerFrame.get(frameID);
    }

    public FrameViewBase GetCurrentFrame() {
        return _registerFrame.get(_currentFrameID);
    }

    public int GetCurrentFrameID() {
        return _currentFrameID;
    }

    public void ClearPreviousFrames() {
        _frameQueue.clear();
    }

    public void PrintCurrentPreviousFrames() {
        UjLog.LogErr("!!!!! [PrintCurrentPreviousFrames]");
        UjLog.LogErr("!!!!! ===================");
        Object[] queueAsArray = _frameQueue.toArray();
        for (int ii = 0, len = queueAsArray.length; ii < len; ii++) {
            UjLog.LogErr("!!!!! " + queueAsArray[ii].toString());
        }
        UjLog.LogErr("!!!!! ===================");
    }

    public void PrintRegisteredFrames() {
        UjLog.LogErr("!!!!! [Registered Frames] ");
        UjLog.LogErr("!!!!! ===============================");
        for (Iterator<Integer> ii = _registerFrame.keySet().iterator(); ii.hasNext(); ) {
            UjLog.LogErr("!!!!! " + ii.next().toString());
        }
        UjLog.LogErr("!!!!! ===============================");
    }

    public boolean ContainsPreviousFrames() {
        return _frameQueue.size() > 0;
    }

    /**
     * Throws if the stack is empty, so check ContainsPreviousFrames first. Worked case: stack [3],
     * current 5. DoSwitchFrame pops 3, shows frame 3 if it is still registered, and destroys and
     * unregisters 5.
     */
    public void BackToPreviousFrame() {
        SwitchFrame(_frameQueue.getFirst(), false, true, false, null);
    }

    /**
     * The same ID as the current one counts as a replace, so the stack is left alone and the
     * current frame is flagged, destroyed and built again with args.
     */
    public void ReCreateCurrentFrame(Object[] args) {
        SwitchFrame(GetCurrentFrameID(), true, false, false, args);
    }

    public interface MessageProcesser {
        void DoProcess(MsgBody body);
    }

    private static class MyHandler extends Handler {

        /**
         * A weak reference keeps the handler from holding the manager in memory.
         */
        private final WeakReference<ViewMgrBase> _viewMgr;

        public MyHandler(ViewMgrBase viewMgr) {
            _viewMgr = new WeakReference<ViewMgrBase>(viewMgr);
        }

        @Override
        public void handleMessage(Message msg) {
            ViewMgrBase viewMgr = _viewMgr.get();
            if (viewMgr != null) {
                MsgBody msgBody = (MsgBody) msg.obj;
                // msg.obj must be a MsgBody, or the cast throws; a what outside 0 to 255 throws
                // ArrayIndexOutOfBoundsException.
                viewMgr._msgProcessers[msg.what].DoProcess(msgBody);
            }
        }
    }

}
