/*
 * Four constants labelling a priority request: reserved, request, update and cancellation.
 */
package com.tallevio.its.intercorlog.beans;

public enum PriorityRequestType {
	PRIORITY_REQUEST_TYPE_RESERVED,
	PRIORITY_REQUEST,
	PRIORITY_REQUEST_UPDATE,
	PRIORITY_CANCELLATION
}
