/*
 * Supplies temporary identifiers for clients, and for matters within a given client.
 */
package com.telvofen.time.service;

import com.telvofen.time.core.model.entity.Client;

public interface TempIdService {

	String getTempClientId();

	String getTempMatterId(Client client);

}
