/*
 * Shows one traffic light: an icon for the signal state, a countdown number while the light is
 * red, and a short "+Ns"/"-Ns" toast when the countdown jumps. The constructor inflates the item
 * layout, keeps its icon, countdown and toast views, and loads the toast animation. After that,
 * update is called with each new Glosa. It redraws only what changed, comparing against the last
 * drawn state, countdown text and jump timestamp held in fields.
 */
package com.tallevio.cmobile.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.glosa.Glosa;
import com.tallevio.cmobile.R;

import java.util.Objects;

public class TrafficLightItem extends RelativeLayout{

    private ImageView icon;

    private TextView timeToChange;

    private TextView jumpToast;
    private AnimationSet jumpToastAnimation;
    /**
     * The countdownJumped value last shown as a toast, so each new nonzero value triggers the
     * toast only once.
     */
    private long lastJumpTimestamp = 0;

    /**
     * Starts at UNKNOW, so the first update with any other state sets the icon and text colour.
     */
    private LdmLane.SIGNAL_STATE signalState = LdmLane.SIGNAL_STATE.UNKNOW;

    /**
     * Countdown text last drawn at a known view width; null means nothing drawn, or a draw that
     * must be redone.
     */
    private String lastTimeText = null;

    public TrafficLightItem(Context context) {
        this(context, null);
    }

    public TrafficLightItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.glosa_trafficlight_item, null);
        icon = (ImageView)v.findViewById(R.id.traffic_light_icon);
        timeToChange = (TextView)v.findViewById(R.id.time_to_change);
        jumpToast = (TextView)v.findViewById(R.id.jump_toast);
        jumpToastAnimation = (AnimationSet)AnimationUtils.loadAnimation(context, R.anim.glosa_jump_disappear);
        // Keeps the toast visible only while its animation runs.
        jumpToastAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                jumpToast.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                jumpToast.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        // -1 is MATCH_PARENT for both width and height, so the inflated layout fills this item.
        addView(v, -1, -1);
    }

    public void update(Glosa glosa){
        LdmLane.SIGNAL_STATE state = glosa.state;

        // Blinking orange alternates between orange and off every second
        if (state == LdmLane.SIGNAL_STATE.BLINKING_ORANGE){
            long now = System.currentTimeMillis() / 1000;
            // At 1001 s the second is odd, so the light shows ORANGE; at 1002 s it shows UNKNOW,
            // the dark icon. The blink only appears if update runs at least once per second.
            if (now % 2 == 1){
                state = LdmLane.SIGNAL_STATE.ORANGE;
            } else {
                state = LdmLane.SIGNAL_STATE.UNKNOW;
            }
        }

        if (state != signalState){
            icon.setImageResource(resIdFromState(state));
            if (state == LdmLane.SIGNAL_STATE.ORANGE){
                timeToChange.setTextColor(Color.rgb(234, 140, 15));
            } else {
                timeToChange.setTextColor(Color.WHITE);
            }

            signalState = state;
        }

        String newText = null;
        // Tests the raw glosa.state rather than the blink-adjusted state. -1 means no countdown.
        // Any other value below 1 is shown as 1: 0.3 rounds to 0 and is displayed as "1".
        if (glosa.state == LdmLane.SIGNAL_STATE.RED){
            int counterInt = Math.round(glosa.timeBeforeChange);
            if (counterInt != -1){
                counterInt = Math.max(counterInt, 1);
                newText = String.valueOf(counterInt);
            }
        }
        if (!Objects.equals(newText, lastTimeText)){
            // Despite its name this is the view width. It is 0 before layout, which makes newSize
            // 0; the text is then sized again at the next update.
            int h = timeToChange.getWidth();
            Rect r = new Rect();
            if (newText != null){
                // Scale the text so that its digits fill 70% of the view width
                int nb_car = Math.max(2, newText.length());
                timeToChange.setTextSize(30.0f);
                String text = String.format("%0"+nb_car+"d",0);
                timeToChange.getPaint().getTextBounds(text, 0, nb_car, r);//la largeur en pixel
                final float newSize = (h / (float)r.width()) * 0.7f * 30.0f;
                timeToChange.setTextSize(newSize);
            }
            timeToChange.setText(newText);
            // Storing null when the width was 0 makes the next update with the same text size it
            // again.
            lastTimeText = h > 0 ? newText : null;
        }

        // countdownJumped is 0 when there has been no jump; the toast is tinted from jumpColor.
        if (glosa.countdownJumped != 0L && glosa.countdownJumped != lastJumpTimestamp){
            jumpToast.setBackgroundTintList(ColorStateList.valueOf(getColor(glosa.jumpColor)));
            final String jumpText = (glosa.jumpSize > 0 ? "+" : "-") + Math.abs(glosa.jumpSize) + "s";
            jumpToast.setText(jumpText);
            jumpToast.startAnimation(jumpToastAnimation);
            lastJumpTimestamp = glosa.countdownJumped;
        }
    }

    /**
     * Any state other than GREEN, RED or ORANGE gets the no-light icon, including UNKNOW, which is
     * used for the dark phase of the blink.
     */
    private int resIdFromState(LdmLane.SIGNAL_STATE state){
        int resId;
        switch (state) {
            case GREEN:     resId = R.drawable.traffic_light_green_only;  break;
            case RED:       resId = R.drawable.traffic_light_red_only;    break;
            case ORANGE:    resId = R.drawable.traffic_light_orange_only; break;
            default:        resId = R.drawable.traffic_light_none_only;   break;
        }
        return resId;
    }

    /**
     * Background colour for the jump toast. ORANGE maps to plain yellow, and anything unmatched
     * maps to grey.
     */
    private int getColor(LdmLane.SIGNAL_STATE state){
        int color;
        switch (state) {
            case GREEN:     color = GlosaView.GREEN;  break;
            case RED:       color = GlosaView.RED;    break;
            case ORANGE:    color = Color.YELLOW;     break;
            default:        color = GlosaView.GREY;   break;
        }
        return color;
    }
}
