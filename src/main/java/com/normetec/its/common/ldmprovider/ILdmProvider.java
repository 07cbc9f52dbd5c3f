/*
 * Declares the operations on an LDM provider: creating and deleting events, IVI and POI, creating
 * and cancelling SRM, and reading the current LDM and the last error. Per its comment, close
 * releases the provider's resources, and the provider must not be used afterwards.
 */
package com.normetec.its.common.ldmprovider;

import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmSrm;

import java.util.List;

public interface ILdmProvider {

	long MAX_EVENT_VALIDITY = 3600;

	void cancelAllSrm();

	void cancelSrm(long id);

	//Libère les ressources du provider, interdiction de l'utiliser après ceci
	void close();

	/**
	 * createEvent, createIvi and createPoi return a long, while createEvents and createSrm return
	 * nothing.
	 */
	long createEvent(LdmEvent ldmEvent);

	void createEvents(List<LdmEvent> ldmEvents);

	long createIvi(LdmIvi ivi);

	long createPoi(LdmPoi ldmPoi);

	void createSrm(LdmSrm ldmSrm);

	void deleteEvent(LdmEvent ldmEvent);

	void deleteIvi(LdmIvi ivi);

	void deletePoi(LdmPoi ldmPoi);

	Ldm getActualLdm();

	LdmError getError();	

	Ldm list();
	
	enum LdmError{
		UNKNOWN_HOST, HOST_UNREACHABLE, NO_PROCESS_LISTENING, IO_ERROR, NO_RESPONSE, JSON_PARSE_ERROR, JSONRPC_ERROR, LDM_PARSE_ERROR, NO_GPS, UNKNOWN_ERROR;
	}
	
}
