package com.jallevan.fingerstairs;

import android.view.View;

/**
 * Moves between the screens of activity_main (menu, game, result) with short fades and tells the
 * callback when each move ends.
 */
public class GameState {

    public interface GameStateCallback {
        void onStartGameEnd();
        void onFinishGameEnd();
        void onRepeatGameEnd();
    }

    private static final int DURATION = 300;

    private MainActivity activity;
    private GameStateCallback callback;

    public GameState(MainActivity activity) {
        this.activity = activity;
        // The game is ready: the loading cover leaves.
        fade(R.id.loading, false, null);
    }

    public void setCallback(GameStateCallback callback) {
        this.callback = callback;
    }

    public void startGame() {
        fade(R.id.topbar, true, null);
        fade(R.id.menu, false, new Runnable() {
            @Override
            public void run() {
                callback.onStartGameEnd();
            }
        });
    }

    public void finishGame() {
        fade(R.id.inner, true, new Runnable() {
            @Override
            public void run() {
                callback.onFinishGameEnd();
            }
        });
    }

    public void repeatGame() {
        fade(R.id.topbar, false, null);
        fade(R.id.menu, true, null);
        fade(R.id.inner, false, new Runnable() {
            @Override
            public void run() {
                callback.onRepeatGameEnd();
            }
        });
    }

    // A shown view fades in from transparent; a hidden one fades out and ends INVISIBLE.
    private void fade(int id, final boolean show, final Runnable end) {
        final View view = activity.findViewById(id);
        view.setVisibility(View.VISIBLE);
        if (show) view.setAlpha(0);
        view.animate().alpha(show ? 1 : 0).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!show) view.setVisibility(View.INVISIBLE);
                if (end != null) end.run();
            }
        });
    }
}
