/*
 * Mutable per-lane result of the advice computation: LdmGlosaProvider fills its position,
 * distance, signal state, countdown and advice, and sorts results by actionOrder.
 */
package com.normetec.its.glosa;

import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.Point;

/**
 * glosa d'une voie
 */
public class Glosa {

    public enum ADVICE {
        PASS,
        STOP,
        SPEED,
        STOP_ENGINE,
        UNAVALIABLE,
        START;
    }

    public LdmLane.SIGNAL_STATE state;

    public Point projection;
    public double distance;
    public float timeBeforeChange;
    /**
     * Three flag characters for left, straight and right turns, e.g. "110" for a lane allowing
     * left and straight.
     */
    public String action;
    public double actionOrder;

    public LdmLane lane;

    public ADVICE advice;
    public int adviceSpeed;

    public boolean jumpCritical;

    public int jumpSize;

    public long countdownJumped = 0;

    public long countdownBlocked = 0;

    public LdmLane.SIGNAL_STATE jumpColor;

    @Override
    public String toString() {
        return "Glosa [state=" + state + ", distance=" + distance + ", timeBeforeChange=" + timeBeforeChange + ", action=" + action + ", actionOrder=" + actionOrder + ", lane=" + lane + ", advice=" + advice + ", adviceSpeed=" + adviceSpeed + "]";
    }
}
