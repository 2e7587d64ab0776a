/*
 * Stores and reads Contact rows keyed by long ids, and prunes contacts that no ProposedEntry
 * refers to. The lookup and batch-save methods pass each SQLException to ExceptionHandler and then
 * return null or carry on, while the prune method lets errors propagate.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.Contact;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.utils.ExceptionHandler;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class ContactDAO extends BaseDteDAO<Contact, Long> {
    private final Logger LOG = Logger.getLogger(ContactDAO.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    public ContactDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Contact.class);
    }

    /**
     * Saves each contact on its own, so a failure on one is handled and the rest are still
     * written; a null list does nothing. The inner call resolves to the single-entity
     * createOrUpdate of BaseDaoImpl, not to this overload.
     */
    public void createOrUpdate(List<Contact> contactList) {
        if (contactList != null) {
            for (Contact contact : contactList) {
                try {
                    createOrUpdate(contact);
                } catch (SQLException s) {
                    ExceptionHandler.handleException(LOG, s);
                }
            }
        }
    }

    public Contact getContactById(long id) {
        try {
            return queryForId(id);
        } catch (SQLException e) {
            ExceptionHandler.handleException(LOG, e);
        }

        return null;
    }

    /**
     * Returns null both when no contact has the id and when the query fails.
     */
    public String getContactNameById(long id) {
        try {
            Contact C =  queryForId(id);

            if (C != null)
                return C.getName();

        } catch (SQLException e) {
            ExceptionHandler.handleException(LOG, e);
        }

        return null;
    }

    /**
     * Runs a raw DELETE of the contacts whose id is not among the ProposedEntry contactid values,
     * then closes the results to release the statement. By SQL NOT IN rules, a NULL contactid
     * makes the condition match no row, so nothing is deleted.
     */
    public void clearUnusedContacts() throws SQLException, IOException {
        GenericRawResults<String[]> rawResults = queryRaw(new StringBuilder()
                .append("DELETE FROM ").append("Contacts")
                .append(" WHERE ").append("id")
                .append(" NOT IN ")
                .append("(SELECT ").append("contactid")
                .append(" FROM ").append("ProposedEntry")
                .append(")")
                .toString());

        rawResults.close();
    }

}
