/*
 * Interface for decoding raw ITS message bytes into LDM objects and back: six parse methods read
 * CAM, DENM, MAP, SPAT, IVIM and POIM, and two convert methods encode CAM and DENM.
 */
package com.tallevio.geomessaging;

import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.LdmTopo;

public interface MessageConverter
{
	public void init();
	
	LdmStation parseCAM(byte[] message) throws Exception;
	LdmEvent parseDENM(byte[] message) throws Exception;
	LdmTopo parseMAP(byte[] message) throws Exception;
	/**
	 * SPAT is decoded against a MAP topology that was parsed earlier, so parseMAP output is needed
	 * before SPAT data can be read.
	 */
	LdmTopo parseSPAT(byte[] message,LdmTopo map) throws Exception;
	LdmIvi parseIVIM(byte[] message) throws Exception;
	LdmPoi parsePOIM(byte[] message) throws Exception;

	
	byte[] convertCAM(LdmStation station) throws Exception;
	byte[] convertDENM(LdmEvent event) throws Exception;
}
