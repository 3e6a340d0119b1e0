/*
 * Shows a DreamView as a non-interactive, full-screen, bright screen saver: the view is created on
 * window attach, animates from dreaming start to stop, and is stopped again on detach.
 */
package io.priredex.ui;

import android.service.dreams.DreamService;

/**
 * Screen saver showing a non-interactive, full-screen DreamView that animates while dreaming.
 */
public class Screensaver extends DreamService
{

    private DreamView view;

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Ui.init runs before the DreamView is constructed.
        Ui.init(this);
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(true);
        view = new DreamView(this);
        setContentView(view);
    }

    @Override
    public void onDreamingStarted()
    {
        super.onDreamingStarted();
        if (view != null)
            view.start();
    }

    @Override
    public void onDreamingStopped()
    {
        if (view != null)
            view.stop();
        super.onDreamingStopped();
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Also stopped here, so stop may run twice when both callbacks fire.
        if (view != null)
            view.stop();
        super.onDetachedFromWindow();
    }

}
