/*
 * Looks up a contact, or just its name, by numeric id.
 */
package com.telvofen.time.service;

import com.telvofen.time.core.model.entity.Contact;

public interface ContactService {
    Contact getContactById(long id);
    String getContactNameById(long id);
}
