package com.normetec.its.glosa;

import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.LdmTopo;

import java.util.List;

/**
 * Turns a station position and a topology list into per-lane speed and stop advice.
 */
public interface IGlosaProvider {

    /**
     * récupère la vue glosa à partir du LDM
     *
     * @param ldm
     * @return les glosa
     */
    List<Glosa> updateLdm(Ldm ldm);

    /**
     * récupère la vue glosa à partir de la station
     *
     * @param station
     * @param topos
     * @return les glosa
     */
    List<Glosa> updateLdm(LdmStation station, List<LdmTopo> topos);

    /**
     * méthode à appeler lors de la suppression du glosa provider
     */
    void close();

}
