/*
 * Loads the clients that match a text constraint, using the service's ordering by entry modify
 * date, and wraps them in a DataWrapper for the UI.
 */
package com.telvofen.time.loader

import android.content.Context

import com.telvofen.time.core.model.DataWrapper
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.service.ServiceManager

import org.apache.log4j.Logger

class ClientLoader(context: Context,
                   private val constraint: String) : UiBaseLoader<DataWrapper<MutableList<Client>>>(context) {

    companion object {
        private const val serialVersionUID = 1022954641285956938L
        private val LOG = Logger.getLogger(ClientLoader::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }

    override fun loadInBackground(): DataWrapper<MutableList<Client>> {
        LOG.info("Loading data for Client Fragment...")

        val clients = ServiceManager.getClientService().getClientsOrderedByEntryModifyDate(constraint)

        LOG.info("Data for Client Fragment loaded")

        // A null result from the service stays null inside the wrapper instead of becoming an
        // empty list. A non-null result is copied into a mutable list.
        return DataWrapper(clients?.toMutableList())
    }
}
