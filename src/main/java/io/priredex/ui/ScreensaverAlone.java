package io.priredex.ui;

/** The same screen saver under another component name. */
public class ScreensaverAlone extends Screensaver
{
}
