/*
 * Base for fragments whose view slides in and out using the animations named in its arguments, and
 * which tells registered listeners when it becomes shown or hidden. onCreate checks the arguments
 * and loads both AnimationSets. Subclasses call show and hide, which use three flags (slidingIn,
 * slidingOut, totallyVisible) to choose between starting an animation, cutting one short, or
 * switching visibility directly, and they post the view work to the service's UI thread. The
 * animation callbacks update the same flags, so that state is shared between the caller's thread
 * and the UI thread. When the "dismissByClick" argument is true, a click hides the view and blocks
 * show until releaseShowLock.
 */
package com.tallevio.cmobile.ui.alerts;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.normetec.its.common.logs.LogFactory;
import com.tallevio.cmobile.backend.ServiceListenerFragment;

import java.util.LinkedList;
import java.util.List;

public abstract class AnimatedFragment extends ServiceListenerFragment implements View.OnClickListener {

    /**
     * True from the start of the slide-in until its end callback.
     */
    boolean slidingIn = false;
    /**
     * True from the start of the slide-out until its end, or until show cancels it.
     */
    boolean slidingOut = false;
    /**
     * Counts the view as shown. Cleared when a slide-out starts.
     */
    boolean totallyVisible = false;
    AnimationSet containerIn;
    AnimationSet containerOut;
    /**
     * Guarded by its own monitor, because add, remove and notify can run on different threads.
     */
    private final List<AnimatedFragmentListener> ANIMATION_LISTENERS = new LinkedList<>();
    /**
     * While set, show returns at once. Set by hideAndLock and cleared only by releaseShowLock.
     */
    private boolean showLocked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must come from a factory that fills these keys, such as the createInstance
        // methods.
        if (getArguments() == null)
            throw new RuntimeException("AnimatedFragment must be created with arguments");
        if (!getArguments().containsKey("animationIn"))
            throw new RuntimeException("animationIn is not provided");
        if (!getArguments().containsKey("animationOut"))
            throw new RuntimeException("animationOut is not provided");
        if (!getArguments().containsKey("layout"))
            throw new RuntimeException("layout is not provided");

        // Needs a service or an attached activity as context; in onCreate the activity is
        // attached.
        loadAnimations();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getAnimatedView must already be non-null here, which holds once onCreateView has run.
        if (getArguments() != null) {
            if (getArguments().containsKey("dismissByClick")) {
                if (getArguments().getBoolean("dismissByClick")) {
                    this.getAnimatedView().setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        LogFactory.getLog().log("View clicked : " + this.getClass().getSimpleName());
        hideAndLock();
    }

    public void hideAndLock() {
        showLocked = true;
        hide(true);
    }

    public abstract View getAnimatedView();

    public void loadAnimations() {
        // Prefers the service context over the activity.
        ContextWrapper service = this.service == null ? getActivity() : this.service;
        if (service == null) {
            throw new RuntimeException("At this point there should be either a service or an activity, fix your code");
        }
        // The animation resource's root must be a set, or the cast throws ClassCastException.
        containerIn = (AnimationSet) AnimationUtils.loadAnimation(service, getArguments().getInt("animationIn"));
        containerIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                slidingIn = true;
                // Makes the view visible at the start, since subclasses inflate it INVISIBLE.
                getAnimatedView().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slidingIn = false;
                totallyVisible = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        containerOut = (AnimationSet) AnimationUtils.loadAnimation(service, getArguments().getInt("animationOut"));
        containerOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                slidingOut = true;
                // Cleared at the start so that a show arriving mid-slide can set it again.
                totallyVisible = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slidingOut = false;
                // Keeps the view when show set totallyVisible before cancelling this slide-out, or
                // when a slide-in is running. For example, show during a slide-out sets
                // totallyVisible to true, then cancels, so this end callback neither hides nor
                // notifies.
                if (!totallyVisible && !slidingIn) {
                    getAnimatedView().setVisibility(View.INVISIBLE);
                    notifyHidden();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    protected void releaseShowLock() {
        showLocked = false;
    }

    /**
     * When not animated, or with no out animation, it acts only if the view counts as visible: it
     * notifies at once, clears the flags on this thread, and posts the switch to INVISIBLE. A view
     * still sliding in is left alone in that branch. When animated, it does nothing while already
     * sliding out. A visible view slides out and is reported hidden by the end callback. A view
     * that is sliding in is reported hidden at once and its slide-in is cancelled.
     */
    public void hide(final boolean animated) {
        if (service != null) {
            if (!animated || containerOut == null) {
                if (totallyVisible) {
                    notifyHidden();
                    service.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (containerIn != null)
                                containerIn.cancel();
                            getAnimatedView().setVisibility(View.INVISIBLE);
                            totallyVisible = false;
                        }
                    });
                    slidingOut = false;
                    slidingIn = false;
                    totallyVisible = false;
                }
            } else {
                if (!slidingOut) {
                    if (totallyVisible) {
                        service.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAnimatedView().startAnimation(containerOut);
                            }
                        });
                    } else if (slidingIn) {
                        notifyHidden();
                        service.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (containerIn != null) {
                                    containerIn.cancel();
                                    slidingIn = false;
                                }
                                // The cancel ends the slide-in, whose end callback counts the view
                                // as visible.
                                totallyVisible = false;
                                getAnimatedView().setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Returns early while locked. When not animated, an unshown view is reported shown, marked
     * visible on this thread, and made VISIBLE on the UI thread after any slide-out is cancelled.
     * When animated, an idle view is reported and slides in. A slide-out is reversed without a new
     * report. A view already sliding in is left as it is.
     */
    protected void show(final boolean animated) {
        if (service != null) {
            if (showLocked)
                return;
            if (!animated || containerIn == null) {
                if (!totallyVisible) {
                    notifyShown();
                    service.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (containerOut != null)
                                containerOut.cancel();
                            getAnimatedView().setVisibility(View.VISIBLE);
                            slidingOut = false;
                        }
                    });
                    // Set before the posted task runs, so the end callback raised by cancelling
                    // the slide-out sees the view as visible and keeps it.
                    totallyVisible = true;
                }
            } else {
                if (!totallyVisible) {
                    if (!slidingIn && !slidingOut) {
                        notifyShown();
                        service.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAnimatedView().startAnimation(containerIn);
                            }
                        });
                    } else if (slidingOut) {
                        service.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Set first, so the slide-out's end callback keeps the view.
                                totallyVisible = true;
                                if (containerOut != null) {
                                    containerOut.cancel();
                                    slidingOut = false;
                                }
                                getAnimatedView().setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }
    }

    public void addListener(AnimatedFragmentListener listener) {
        synchronized (ANIMATION_LISTENERS) {
            ANIMATION_LISTENERS.add(listener);
        }
    }

    public void removeListener(AnimatedFragmentListener listener) {
        synchronized (ANIMATION_LISTENERS) {
            ANIMATION_LISTENERS.remove(listener);
        }
    }

    /**
     * Runs on the caller's thread before the posted view change, so listeners hear of it before
     * the view is redrawn.
     */
    private void notifyShown() {
        LogFactory.getLog().log(getClass().getSimpleName() + " shown");
        synchronized (ANIMATION_LISTENERS) {
            for (AnimatedFragmentListener l : ANIMATION_LISTENERS) {
                l.onShown(this);
            }
        }
    }

    /**
     * Called on the caller's thread from hide, or on the UI thread from the slide-out end
     * callback.
     */
    private void notifyHidden() {
        LogFactory.getLog().log(getClass().getSimpleName() + " hidden");
        synchronized (ANIMATION_LISTENERS) {
            for (AnimatedFragmentListener l : ANIMATION_LISTENERS) {
                l.onHidden(this);
            }
        }
    }
}
