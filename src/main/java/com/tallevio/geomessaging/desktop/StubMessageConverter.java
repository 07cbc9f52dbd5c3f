/*
 * Fills the MessageConverter slot without doing any encoding or decoding. Each parse and convert
 * method throws a RuntimeException, so a caller fails at the first DENM, IVIM, CAM, MAP, SPAT or
 * POIM message it hands over, or at the first CAM or DENM it asks to encode.
 */
package com.tallevio.geomessaging.desktop;

import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.LdmTopo;
import com.tallevio.geomessaging.MessageConverter;

public class StubMessageConverter implements MessageConverter {

	@Override
	public LdmEvent parseDENM(byte[] data) throws Exception {
		throw new RuntimeException("No converter implemented");
	}

	@Override
	public LdmIvi parseIVIM(byte[] data) throws Exception {
		throw new RuntimeException("No converter implemented");
	}

	@Override
	public LdmStation parseCAM(byte[] data) throws Exception {
		throw new RuntimeException("No converter implemented");
	}

	@Override
	public LdmTopo parseMAP(byte[] data) throws Exception {
		throw new RuntimeException("No converter implemented");
	}

	@Override
	public LdmTopo parseSPAT(byte[] data, LdmTopo topo) throws Exception {
		throw new RuntimeException("No converter implemented");
	}

	@Override
	public LdmPoi parsePOIM(byte[] data) throws Exception {
		throw new RuntimeException("No converter implemented");
	}

	@Override
	public byte[] convertCAM(LdmStation station) throws Exception {
		throw new RuntimeException("No converter implemented");
	}

	@Override
	public byte[] convertDENM(LdmEvent event) throws Exception {
		throw new RuntimeException("No converter implemented");
	}

	/**
	 * Does nothing, so setting up the converter succeeds and the failure only appears once a
	 * message is actually parsed or converted.
	 */
	@Override
	public void init() {

	}

}
