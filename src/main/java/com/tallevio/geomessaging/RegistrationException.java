package com.tallevio.geomessaging;

/**
 * Regroupe les exceptions pouvant être lancée lors de l'inscription auprès d'un serveur
 * en utilisant un client GEOMessaging.
 * 
 * Le statut indique la raison de l'échec.
 * 
 * Si le statut est HTTP_ERROR alors la propriété parente {@link #getMessage()} contiendra le corps de la réponse
 * renvoyée par le serveur.
 */
public class RegistrationException extends RuntimeException {
	/**
	 * Reason for the failure. A message is set only for HTTP_ERROR (the server's error body) and
	 * NO_COUNTRY_CODE.
	 */
	private AbstractRegistrationClient.RegistrationStatus status;

	/**
	 * Without a message, getMessage() returns null.
	 */
	public RegistrationException(AbstractRegistrationClient.RegistrationStatus status) {
		super();
		this.status = status;
	}

	public RegistrationException(AbstractRegistrationClient.RegistrationStatus status, String message) {
		super(message);
		this.status = status;
	}

	public AbstractRegistrationClient.RegistrationStatus getStatus() {
		return status;
	}
	
	

}
