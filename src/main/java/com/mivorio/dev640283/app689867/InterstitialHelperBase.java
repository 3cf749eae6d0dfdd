/*
 * Base for interstitial helpers that show an ad-like screen and then run a caller's action exactly
 * when the screen finishes, is dismissed or cannot be shown. Subclasses report state and do the
 * display, then call onFinished or onDismissed. Every path notifies InterstitialManager. Static
 * members hold app-wide state shared by all subclasses, including a receiver that captures the
 * current audio item when playback pauses.
 */
package com.mivorio.dev640283.app689867;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    
    /**
     * Cleared after it runs, so each action passed to show runs at most once, whichever path
     * reaches it first.
     */
    private Runnable pendingAction;
    boolean enabled = true;
    
    /**
     * When the state is UNAVAILABLE, the action runs at once, yet showInternal is still tried.
     * When showInternal returns false or the state is still LOADING, the action runs there
     * instead; if it already ran, that second call does nothing. Returns whether showInternal
     * reported success.
     */
    public final boolean show(Activity activity, Runnable action)
    {
        pendingAction = action;
        if (getState() == InterstitialState.UNAVAILABLE) {
            runPendingAction();
            InterstitialManager.notifyChanged();
        }
        boolean shown = showInternal(activity);
        if (!shown || getState() == InterstitialState.LOADING) {
            runPendingAction();
            InterstitialManager.notifyChanged();
        }
        return shown;
    }
    
    static boolean pendingFlag;
    static Context appContext;
    static AudioItem currentItem;
    /**
     * When true, the next Paused broadcast stores its item in currentItem and then clears this
     * flag.
     */
    static boolean awaitingItem;

    protected abstract int getState();

    protected abstract boolean isReady();

    protected abstract boolean showInternal(Activity activity);

    protected abstract boolean canShow(Activity activity);

    protected void onActivityReady(Activity activity) {
        
    }
    
    protected final void onFinished() {
        // Only LOADED or SHOWN release the action, but the manager is notified in every state.
        if (getState() == InterstitialState.LOADED || getState() == InterstitialState.SHOWN) {
            runPendingAction();
        }
        InterstitialManager.notifyChanged();
    }

    protected final void onDismissed() {
        // Only a dismissal from SHOWN runs the action.
        if (getState() == InterstitialState.SHOWN) {
            runPendingAction();
        }
        InterstitialManager.notifyChanged();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    private static AudioServiceReceiver audioReceiver;

    static void registerReceiver(Context context) {
        // The static field keeps one receiver registered per process, however often this is
        // called.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app689867.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            // IllegalArgumentException, raised when the receiver is not registered, is only
            // logged, and the field is still cleared so a later register works.
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app689867.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev640283.app689867.extra.STATE");
                // A missing or unknown state name makes valueOf throw; only Paused has any effect.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev640283.app689867.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }
}
