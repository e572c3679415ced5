/*
 * Switches the weather scene drawn by a SceneRenderer so that the outgoing scene keeps drawing
 * while the new one animates in. showScene(int) only queues a task on the renderer. That task
 * builds the scene with SceneFactory.build and hands it to showScene(int, Scene), which swaps the
 * two scene slots.
 */
package com.motorola.smartmode.weather.scene;

import android.content.Context;

import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.RunTimeLogger;

import java.util.Arrays;

public final class SceneDirector {

    private final Context mContext;
    private final SceneRenderer mRenderer;

    /**
     * The two slots are used in turn, so an outgoing scene stays in the renderer until the scene
     * after next takes its slot.
     */
    private final SceneFactory.Scene[] mScene = new SceneFactory.Scene[2];
    private int mCurrentScene = 0;
    private int mCurrentCondition = -1;

    public SceneDirector(Context context, SceneRenderer renderer) {
        mContext = context;
        mRenderer = renderer;
    }

    public void showScene(final int condition) {
        if (condition < 0) {
            Logger.w(TAG, "condition:", condition);
            return;
        }

        mRenderer.addRunOnce(new Runnable() {
            public void run() {
                    SceneFactory.Scene scene = SceneFactory.build(mContext, condition);
                    showScene(condition, scene);
            }
        });
    }

    void showScene(int condition, SceneFactory.Scene scene) {
        if (scene == null) {Logger.w(TAG, "New scene is NULL"); return ;}
        if (RunTimeLogger.isEnabled(TAG))
            Logger.d(TAG, "showScene: ", condition, " size: ", scene.getItems().size());

        if (mScene[mCurrentScene] != null)
            mScene[mCurrentScene].startAnimationOut(condition, mCurrentCondition);

        // Example: after scenes A then B, B is in slot 0 and A is in slot 1. Showing C selects
        // slot 1, drops A's items and leaves B animating out.
        mCurrentScene = (mCurrentScene + 1) % 2;
        if (mScene[mCurrentScene] != null)
            mRenderer.removeTextureView(mScene[mCurrentScene].getItems());

        mRenderer.addTextureView(scene.getItems());
        mScene[mCurrentScene] = scene;
        scene.startAnimationIn(condition, mCurrentCondition);
        mCurrentCondition = condition;
    }

    public void clearStage() {
        mRenderer.cleanTextureView();

        // Tasks already queued by showScene are not dropped, so their scenes still appear after
        // this reset.
        Arrays.fill(mScene, null);
        mCurrentScene = 0;
        mCurrentCondition = -1;
    }

    private static final String TAG = "SceneDirector";
}
