package io.priredex.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents the virtual nodes of one painted view to accessibility services. It keeps the painted
 * focus and the service's focus in step, and it stops a key press and a service click from acting
 * twice for the same press.
 */
final class Spoken extends AccessibilityNodeProvider {
    private static final long SAME_PRESS_MS = 600;

    private final View host;
    private final Source source;

    private final AccessibilityManager manager;
    private final List<Integer> ids = new ArrayList<>();
    private final Rect bounds = new Rect();
    private final int[] onScreen = new int[2];
    /**
     * Sends a second whole-tree refresh once movement has stopped, so services see the final
     * layout and not an in-between frame.
     */
    private final Runnable settled = () -> send(-1, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);

    /**
     * Set only while follow() moves focus for a service. focusMoved() checks it so that move isn't
     * announced again.
     */
    private boolean following;
    /**
     * -1 means nothing has been announced yet, so the next focused node is always spoken.
     */
    private int lastFocused = -1;
    private int accessibilityFocused = -1;
    private String lastText = "";
    private long keyAt;
    private long talkBackAt;

    Spoken(View host, Source source) {
        this.host = host;
        this.source = source;
        manager = (AccessibilityManager) host.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /** The painted focus may have moved: refresh the tree now and once more
     * after it settles, and announce the focused node if it or its text
     * changed, unless the move came from a service. */
    void focusMoved() {
        if (!manager.isEnabled()) return;
        // Refreshes at once, and the settled runnable refreshes again. Removing the pending run
        // first means a quick run of moves leads to just one delayed refresh, 600 ms after the
        // last move.
        send(-1, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        host.removeCallbacks(settled);
        host.postDelayed(settled, SAME_PRESS_MS);
        int focused = source.focused();
        String text = focused < 0 ? "" : source.text(focused);
        // Nothing is announced again when the same node still shows the same text. A node whose
        // label changed in place is spoken again.
        if (focused == lastFocused && text.equals(lastText)) return;
        lastFocused = focused;
        lastText = text;
        if (!following && focused >= 0) send(focused, AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /** Records a key press; false when a service click came within
     * SAME_PRESS_MS, so the same press isn't handled twice. */
    boolean keyClick() {
        keyAt = SystemClock.uptimeMillis();
        // A service click recorded within 600 ms before this key press counts as the same press.
        return keyAt - talkBackAt > SAME_PRESS_MS;
    }

    /** Forgets what was last announced and announces the focus again shortly. */
    void readAgain() {
        lastFocused = -1;
        // Resetting lastFocused makes the next focusMoved() speak even if the focus didn't change.
        // It runs after 400 ms, two thirds of SAME_PRESS_MS.
        host.postDelayed(this::focusMoved, SAME_PRESS_MS * 2 / 3);
    }

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        if (virtualViewId == AccessibilityNodeProvider.HOST_VIEW_ID) {
            AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(host);
            host.onInitializeAccessibilityNodeInfo(info);
            // The child list is rebuilt on every request. Ids whose bounds are missing are left
            // out, matching the null returned for them below.
            ids.clear();
            source.items(ids);
            for (int id : ids) if (source.bounds(id, bounds)) info.addChild(host, id);
            return info;
        }
        String text = source.text(virtualViewId);
        // An empty label or missing bounds means the node doesn't exist now, so null is returned.
        if (text.isEmpty() || !source.bounds(virtualViewId, bounds)) return null;
        // Buttons only where a press does something.
        boolean pressable = source.clickable(virtualViewId);
        boolean focused = virtualViewId == source.focused();
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(host, virtualViewId);
        info.setPackageName(host.getContext().getPackageName());
        info.setClassName((pressable ? Button.class : TextView.class).getName());
        info.setParent(host);
        info.setText(text);
        info.setBoundsInParent(bounds);
        // The bounds in parent are set first. The same Rect is then shifted into screen
        // coordinates, so the order of these calls matters.
        host.getLocationOnScreen(onScreen);
        bounds.offset(onScreen[0], onScreen[1]);
        info.setBoundsInScreen(bounds);
        info.setEnabled(true);
        info.setVisibleToUser(true);
        info.setImportantForAccessibility(true);
        info.setFocusable(true);
        info.setFocused(focused);
        info.setClickable(pressable);
        if (pressable) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
        // FOCUS is offered only to nodes that don't have it yet.
        if (!focused) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS);
        boolean pinned = virtualViewId == accessibilityFocused;
        info.setAccessibilityFocused(pinned);
        // Offer whichever of setting or clearing accessibility focus applies.
        info.addAction(pinned
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
        return info;
    }

    @Override
    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        if (virtualViewId == AccessibilityNodeProvider.HOST_VIEW_ID)
            return host.performAccessibilityAction(action, arguments);
        // Clicks on nodes that aren't clickable are refused.
        if (action == AccessibilityNodeInfo.ACTION_CLICK && !source.clickable(virtualViewId)) return false;
        switch (action) {
            case AccessibilityNodeInfo.ACTION_CLICK:
                // Recorded even when the click is skipped, so a key press that comes just after is
                // also seen as the same press.
                talkBackAt = SystemClock.uptimeMillis();
                // Skipped when a key press just handled the same press.
                if (talkBackAt - keyAt > SAME_PRESS_MS) {
                    follow(virtualViewId);
                    source.click(virtualViewId);
                }
                return true;
            case AccessibilityNodeInfo.ACTION_FOCUS:
                follow(virtualViewId);
                return true;
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                // Returns false when the node already holds accessibility focus, so no duplicate
                // focus event is sent.
                if (accessibilityFocused == virtualViewId) return false;
                accessibilityFocused = virtualViewId;
                follow(virtualViewId);
                send(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return true;
            case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                if (accessibilityFocused != virtualViewId) return false;
                accessibilityFocused = -1;
                send(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
        }
        return false;
    }

    /** Moves the real focus to the node a service chose, without announcing
     * it, and records the result as already spoken. */
    private void follow(int id) {
        following = true;
        try {
            // The finally block clears the flag even if focus() throws. Otherwise every later
            // focus move would stay silent.
            if (source.focused() != id) source.focus(id);
        } finally {
            following = false;
        }
        // Reads back where focus actually ended up, which may not be id, so the next focusMoved()
        // finds no change.
        lastFocused = source.focused();
        lastText = lastFocused < 0 ? "" : source.text(lastFocused);
    }

    /** Sends an event for the host itself (HOST_VIEW_ID) or for one virtual node. */
    private void send(int virtualViewId, int type) {
        ViewParent parent = host.getParent();
        // Nothing is sent before the host is attached or while no service is running.
        if (parent == null || !manager.isEnabled()) return;
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        if (virtualViewId == AccessibilityNodeProvider.HOST_VIEW_ID) {
            host.onInitializeAccessibilityEvent(event);
            event.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        } else {
            event.setSource(host, virtualViewId);
            event.setPackageName(host.getContext().getPackageName());
            event.setClassName(Button.class.getName());
            event.setEnabled(true);
            // The virtual node's current label is the spoken text of the event.
            event.getText().add(source.text(virtualViewId));
        }
        parent.requestSendAccessibilityEvent(host, event);
    }

    interface Source {
        /** Fills out with the ids of the current nodes. */
        void items(List<Integer> out);

        /** Fills out with the node's bounds; false when it has none. */
        boolean bounds(int id, Rect out);

        /** The spoken label; empty means the node does not exist right now. */
        String text(int id);

        /** The focused id, or a negative value when there is none. */
        int focused();

        /** Whether the node performs an action; true by default. */
        default boolean clickable(int id) { return true; }

        void focus(int id);

        void click(int id);
    }
}
