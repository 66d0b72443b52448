/*
 * Delivers one breakpoint hit to the breakpoints window, reusing the window in the tool's shared
 * breakpointsFrame field or creating a new one and registering it with the main frame. The
 * existing window is locked while it is checked and given the hit. When no main frame exists
 * (headless), the hit is marked cancelled and released and its waiters are woken, so the thread
 * blocked on it can go on.
 */
package com.xk72.charles.tools.breakpoints;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.NoCharlesFrameException;

class BreakpointFireTask implements Runnable {
    final BreakpointHit hit;
    final BreakpointsTool tool;

    BreakpointFireTask(BreakpointsTool breakpointsTool, BreakpointHit breakpointHit) {
        this.tool = breakpointsTool;
        this.hit = breakpointHit;
    }

    @Override
    public void run() {
        if (tool.breakpointsFrame != null) {
            synchronized (tool.breakpointsFrame) {
                // The closed check runs under the window's lock, so a window that is closing is
                // replaced below instead of getting a hit it will never show.
                if (!tool.breakpointsFrame.isClosed()) {
                    tool.breakpointsFrame.addBreakpoint(hit);
                    return;
                }
            }
        }

        // If here, then the window wasn't present, or it was closing
        try {
            CharlesFrame charlesFrame = CharlesFrame.getFrame();
            // The new window is stored on the tool before the hit is added, so later tasks find
            // and reuse it rather than opening another.
            tool.breakpointsFrame = new BreakpointsFrame();
            charlesFrame.addFrame(tool.breakpointsFrame);

            tool.breakpointsFrame.addBreakpoint(hit);
            charlesFrame.bringToFront();
        } catch (NoCharlesFrameException e) {
            // Headless
            CharlesContext.getInstance().error("Breakpoint cannot fire in headless mode: " + hit);
            // Nobody can release the hit, so it is passed on unchanged rather than held forever.
            synchronized (hit) {
                hit.setCancelled(true);
                hit.setReleased(true);
                hit.notifyAll();
            }
        }
    }
}
