/*
 * Starts the AnimationDrawable carried in a message's obj when the message is handled on this
 * handler's thread, unless it is already running.
 */
package com.motorola.smartmode.common;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;

public class AnimationStarter extends Handler {
    @Override
    public void handleMessage(Message msg) {
        // Every message sent here must carry an AnimationDrawable in obj; a null obj or any other
        // type makes this line throw.
        AnimationDrawable animationToBeStarting = (AnimationDrawable)msg.obj;
        if (!animationToBeStarting.isRunning()) {
            animationToBeStarting.start();
        }
    }
}
