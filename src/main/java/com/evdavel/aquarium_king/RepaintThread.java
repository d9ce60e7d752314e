/*
 * While not paused, sleeps delay milliseconds and then asks the canvas to repaint, setting the
 * screen's refresh rate.
 */
package com.evdavel.aquarium_king;

import javax.microedition.lcdui.Canvas;

public class RepaintThread implements Runnable {

    Canvas canvas;
    /**
     * Volatile so the loop sees a pause set from another thread.
     */
    volatile boolean paused = false;
    //the repaint interval is 500 milliseconds
    int delay = 500;

    public RepaintThread(Canvas c) {
        canvas = c;
    }

    public void setDelay(int d) {
        delay = d;
    }

    public void run() {
        while (true) {
            if (!paused) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                    // An interrupt during sleep ends the thread for good.
                    return;
                }

                canvas.repaint();
            }
        }
    }
}
