/*
 * Passes contact lookups by id straight to the contact DAO. Nothing is caught, so any exception
 * from the DAO reaches the caller.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.core.model.entity.Contact;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.ContactService;

public class ContactServiceImpl extends AbstractDatabaseService implements ContactService {

    @Override
    public Contact getContactById(long pString) {
        return getDatabaseHelper().getContactDAO().getContactById(pString);
    }

    @Override
    public String getContactNameById(long pString) {
        return getDatabaseHelper().getContactDAO().getContactNameById(pString);
    }

}
