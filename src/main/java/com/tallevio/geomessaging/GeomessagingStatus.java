package com.tallevio.geomessaging;

/**
 * Overall client state. REGISTRATION_* values describe obtaining the token; CONNECTION_* values
 * describe the MQTT connection made with it afterwards.
 */
public enum GeomessagingStatus
{
	/** L'objet Geomessaging n'a pas été initialisé à ce stade */
	NOT_INITIALIZED,
	
	/** L'enregistrement a été effectué correctement, on a un token en cours de validité et on n'a jamais perdu la connexion après. */
	REGISTERED,
	/** On n'a pas pu effectuer l'enregistrement auprès du serveur d'enregistrement (problème de réseau) */
	REGISTRATION_FAIL_NETWORK,
	/** On a pu communiquer avec le serveur d'enregistrement, mais pas obtenir de token. (problème côté serveur)*/
	REGISTRATION_FAIL_SERVER,
	/** Le token n'a pas pu être parsé ou contient des données invalides */
	REGISTRATION_FAIL_INVALID_TOKEN,
	/** Le code pays n'a pas été configuré donc on ne peut pas effectuer l'enregistrement */
	REGISTRATION_FAIL_NO_COUNTRY_CODE,
	
	/** La connexion MQTT a été établie suite à l'enregistrement */
	CONNECTED,
	/** La connexion MQTT n'a pas pu être établie en raison d'un problème réseau */
	CONNECTION_FAIL_NETWORK,
	/** La connexion MQTT n'a pas pu être établie en raison d'un problème d'autorisation */
	CONNECTION_FAIL_AUTHENTICATION,
}
