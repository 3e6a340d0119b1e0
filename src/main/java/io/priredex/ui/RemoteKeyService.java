package io.priredex.ui;

import android.accessibilityservice.AccessibilityService;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Forwards hardware remote key events to RemoteKeys through the accessibility
 * key-event filter.
 */
public class RemoteKeyService extends AccessibilityService {

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // The return value decides whether the key is consumed before reaching the focused app.
        return RemoteKeys.onKey(this, event);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}
}
