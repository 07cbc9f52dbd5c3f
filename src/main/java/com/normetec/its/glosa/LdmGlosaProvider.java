/*
 * Turns a local station's position and speed plus intersection topologies into per-lane driving
 * advice. updateLdm picks the first topo whose reference point lies within 0.7 km and whose map
 * matching yields ingress lanes, then notifies the optional listener. computeAdvice then builds
 * one Glosa per matched lane from its current signal phase and countdown, and returns them sorted
 * by signed lateral distance. A null ldm, a missing station or no qualifying topo gives null
 * rather than an empty list.
 */
package com.normetec.its.glosa;

import com.normetec.its.common.converter.Converter;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.LdmTopo;
import com.normetec.its.common.ldm.SignalPhase;
import com.normetec.its.common.logs.ILogger;
import com.normetec.its.common.mapmatching.MapMatching;
import com.normetec.its.common.mapmatching.MatchResult;
import com.normetec.its.common.time.ITimeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LdmGlosaProvider implements IGlosaProvider {

    // distance maxi pour démarrer le calcul des feux
    private static final double MAX_DISTANCE_KM = 0.700;

    // rapport mini entre limitation de vitesse et vitesse conseillée
    private static final double MIN_SPEED_RATIO = 2.5;

    // si le temps avant changement de couleur est supérieur à ça on envoi une consigne de coupure moteur
    private static final int MIN_TIME_TO_STOP_ENGINE = 5;

    protected List<LdmTopo> webTopos;

    protected LdmTopo currentWebTopo;

    private ILogger logger;

    private ITimeProvider timeProvider;

    private LdmGlosaMatchListener listener = null;

    public LdmGlosaProvider(ILogger logger, ITimeProvider timeProvider) {
        this.logger = logger;
        this.timeProvider = timeProvider;
    }

    public LdmGlosaProvider(ILogger logger, ITimeProvider timeProvider, LdmGlosaMatchListener listener) {
        this.logger = logger;
        this.timeProvider = timeProvider;
        this.listener = listener;
    }

    /**
     * No resources are held, so closing only logs.
     */
    @Override
    public void close() {
        logger.log("Nothing to do for closing in this implementation");
    }

    @Override
    public List<Glosa> updateLdm(Ldm ldm) {
        if (ldm == null) {
            return null;
        }
        LdmStation localStation = ldm.getLocalStation();
        if (localStation == null) {
            return null;
        }
        return updateLdm(localStation, ldm.getTopos());
    }

    @Override
    public List<Glosa> updateLdm(LdmStation localStation, List<LdmTopo> topos) {
        TopoMatchResult result = getRelevantsLdmLanes(topos, localStation);
        if (result != null) {
            if (listener != null) {
                listener.onTopoMatchResult(result);
            }
            // The only call passes true, so lanes whose advice stays UNAVALIABLE are still
            // returned.
            return computeAdvice(localStation, result, true);
        }
        return null;
    }

    private List<Glosa> computeAdvice(LdmStation localStation, TopoMatchResult res, boolean includeUnavailable) {
        List<Glosa> glosas = new ArrayList<Glosa>();
        for (MatchResult matchResult : res.getMatchedLanes()) {
            // Builds the left/straight/right flag string; a lane allowing straight and right gives
            // "011".
            String action = "" + (matchResult.getLane().isLeft() ? "1" : "0") + (matchResult.getLane().isStraight() ? "1" : "0") + (matchResult.getLane().isRight() ? "1" : "0");

            Glosa glosa = new Glosa();
            glosa.projection = matchResult.getProjection();
            glosa.action = action;
            glosa.actionOrder = matchResult.getSignedLateralDistance();
            glosa.distance = matchResult.getDistanceAlongLinear();

            SignalPhase phase = matchResult.getLane().getCurrentPhase(timeProvider);
            long currentTime = timeProvider.timeInMillis();
            float timeBeforeChange = Converter.getTimeBeforeChange(phase, currentTime);
            glosa.timeBeforeChange = timeBeforeChange;
            glosa.state = phase.getSignal();
            glosa.lane = matchResult.getLane();
            // A zero speed limit is replaced by 50 on the shared lane itself, so the change
            // persists for later calls and other readers.
            if (glosa.lane.getSpeedLimit() == 0) {
                glosa.lane.setSpeedLimit(50);
            }

            Glosa.ADVICE advice = Glosa.ADVICE.UNAVALIABLE;
            double speed = localStation.getSpeed(); //km/h
            double speedMs = speed / 3.6; //m/s

            int adviceSpeed = -1;
            // A countdown of -1 gives no timed advice: red or orange means STOP, other colours
            // stay UNAVALIABLE with adviceSpeed -1.
            if (glosa.timeBeforeChange == -1) {
                switch (glosa.state) {
                    case RED:
                    case ORANGE:
                        advice = Glosa.ADVICE.STOP;
                        break;
                    case GREEN:
                    case BLINKING_ORANGE:
                    case UNKNOW:
                        break;
                }
            } else {
                switch (glosa.state) {
                    case RED:
                        // si l'on roule on calcul la vitesse idéale
                        if (speed > 2.0) {
                            // vitesse (m/s) pour arriver au feu 2 s après son passage au vert
                            double correctSpeed = glosa.distance / (glosa.timeBeforeChange + 2);
                            int currentSpeed = (int) Math.round(localStation.getSpeed());

                            int maxSpeedAdvice = Math.min(glosa.lane.getSpeedLimit(), currentSpeed);

                            // Example with limit 50 and current speed 50 km/h: 200 m and 18 s give
                            // 200 / 20 = 10 m/s, so 36 km/h. That is above the 50 / 2.5 = 20
                            // threshold, so the advice is SPEED 36. At 100 m the result is 18
                            // km/h, below 20, so STOP. The advice is capped by both the limit and
                            // the current speed, so it never asks to speed up.
                            int speedAdvice = (int) (correctSpeed * 3.6);
                            adviceSpeed = Math.min(maxSpeedAdvice, speedAdvice);

                            logger.log("currentSpeed=" + currentSpeed + ", " + "maxSpeedAdvice=" + maxSpeedAdvice + ", speedAdvice=" + speedAdvice);

                            // The capped value stays in adviceSpeed even when STOP is chosen.
                            if (adviceSpeed < glosa.lane.getSpeedLimit() / MIN_SPEED_RATIO) {
                                // vitesse conseillée trop basse : on conseille l'arrêt
                                advice = Glosa.ADVICE.STOP;
                            } else {
                                adviceSpeed = Math.min(maxSpeedAdvice, speedAdvice);

                                // Happens when the rounded current speed is itself the lowest cap,
                                // e.g. 30 km/h with limit 50 and 36 km/h computed.
                                if (adviceSpeed == currentSpeed) {
                                    logger.log("lane " + glosa.lane.getLaneId() + " : keep speed");
                                    // on donne quand même une consigne
                                    advice = Glosa.ADVICE.PASS;
                                } else {
                                    logger.log("lane " + glosa.lane.getLaneId() + " : actual speed=" + currentSpeed + ", advice speed=" + adviceSpeed);
                                    // on change juste la vitesse
                                    advice = Glosa.ADVICE.SPEED;
                                }
                            }
                        } else {
                            // si l'on avance doucement
                            int time = (int) glosa.timeBeforeChange;
                            // Truncation matters here: 5.9 s becomes 5, which is not above
                            // MIN_TIME_TO_STOP_ENGINE, so STOP rather than STOP_ENGINE.
                            if (time > MIN_TIME_TO_STOP_ENGINE) {
                                // on peut couper le moteur dans ce cas ???
                                advice = Glosa.ADVICE.STOP_ENGINE;
                            } else {
                                advice = Glosa.ADVICE.STOP;
                            }
                        }
                        break;
                    case ORANGE:
                        advice = Glosa.ADVICE.STOP;
                        break;
                    case GREEN:
                        // temps (s) pour atteindre le feu à la vitesse actuelle
                        int theoricalTimeToStop = (int) (glosa.distance / speedMs);
                        // A nearly stopped vehicle, under 5 km/h, with more than 2 s of green left
                        // is told to START.
                        if (localStation.getSpeed() < 5. && glosa.timeBeforeChange > 2) {
                            advice = Glosa.ADVICE.START;
                        } else {
                            // Otherwise the advice is PASS only if the truncated travel time beats
                            // the remaining green plus 2 s: 100 m at 36 km/h takes 10 s, so 9 s
                            // left gives PASS and 7 s gives STOP. At speed 0 the division yields
                            // infinity, which casts to Integer.MAX_VALUE, so STOP.
                            if (theoricalTimeToStop < glosa.timeBeforeChange + 2) {
                                advice = Glosa.ADVICE.PASS;
                            } else {
                                advice = Glosa.ADVICE.STOP;
                            }
                        }

                        break;
                    case BLINKING_ORANGE:
                    case UNKNOW:
                        break;
                }

            }

            glosa.advice = advice;
            glosa.adviceSpeed = adviceSpeed;
            if (glosa.advice == Glosa.ADVICE.UNAVALIABLE && !includeUnavailable) {
                continue;
            }

            glosas.add(glosa);
        }

        // Sorts by ascending getSignedLateralDistance value, negative values first.
        Collections.sort(glosas, new Comparator<Glosa>() {

            @Override
            public int compare(Glosa g1, Glosa g2) {
                return Double.compare(g1.actionOrder, g2.actionOrder);
            }

        });
        return glosas;
    }

    private TopoMatchResult getRelevantsLdmLanes(List<LdmTopo> topos, LdmStation localStation) {
        // CALCUL DES LANES LES + PROCHES et réciperer la topo
        if (topos != null) {
            for (LdmTopo topo : topos) {
                // Each topo is located by the first point of its first lane; topos with no lanes
                // or an empty first geometry are skipped. Point y is latitude and x longitude.
                if (topo.getLanes().size() > 0 && topo.getLanes().get(0).getGeom().size() > 0) {
                    if (distance(localStation.getLatitude(), localStation.getLongitude(), topo.getLanes().get(0).getGeom().get(0).y, topo.getLanes().get(0).getGeom().get(0).x, "K") < MAX_DISTANCE_KM) {
                        // Map matching runs only for nearby topos. Non-ingress matches are
                        // dropped, and the first topo in list order left with any ingress lane
                        // wins, so later candidates are never considered.
                        List<MatchResult> res = MapMatching.getInstance().match(localStation, topo.getLanes());

                        if (res != null && !res.isEmpty()) {

                            List<MatchResult> filteredResult = new ArrayList<>();
                            for (MatchResult matchResult : res) {
                                if (matchResult.getLane().isIngress()) {
                                    filteredResult.add(matchResult);
                                }
                            }

                            if (!filteredResult.isEmpty()) {
                                return new TopoMatchResult(topo, filteredResult);
                            }
                        }

                    }
                }

            }
        }
        return null;
    }

    /**
     * Great-circle distance by the spherical law of cosines: the central angle in degrees times 60
     * nautical miles per degree times 1.1515 gives statute miles, then unit K converts to
     * kilometres and N to nautical miles. Example: 0.01 degree of latitude is 0.6 × 1.1515 ×
     * 1.609344 ≈ 1.11 km, so the 0.7 km limit is about 0.0063 degree.
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {

        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        if (unit == "K") {
            dist = dist * 1.609344;
        } else if (unit == "N") {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    /*::	This function converts decimal degrees to radians						 :*/
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180);
    }

    /*::	This function converts radians to decimal degrees						 :*/
    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /**
     * Receives the chosen topo and its ingress matches before advice is computed, once per
     * successful update.
     */
    public interface LdmGlosaMatchListener {

        void onTopoMatchResult(TopoMatchResult result);
    }

}
