/*
 * Collects every WebView console message into one newline-separated string, then falls back to the
 * default console handling.
 */
package com.bridedex.robohero.MotionEditor;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class DebugWebChromeClient extends WebChromeClient {
    String log = "";
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        log += "\n"+consoleMessage.message();
        return super.onConsoleMessage(consoleMessage);
    }
}
