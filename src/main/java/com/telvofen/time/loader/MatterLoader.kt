/*
 * Loads the matters that match a text constraint, optionally narrowed by a client, and wraps them
 * in a DataWrapper for the UI.
 */
package com.telvofen.time.loader

import android.content.Context

import com.telvofen.time.core.model.DataWrapper
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.service.ServiceManager

import org.apache.log4j.Logger

class MatterLoader(
    context: Context,
    private val client: Client?,
    private val constraint: String,
) : UiBaseLoader<DataWrapper<MutableList<Matter>>>(context) {

    companion object {
        private const val serialVersionUID = -1211854833300469470L
        private val LOG = Logger.getLogger(MatterLoader::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }

    override fun loadInBackground(): DataWrapper<MutableList<Matter>> {
        LOG.info("Loading data for Matter Fragment...")

        // The client may be null and is passed to the service unchanged, together with the
        // constraint.
        val matters = ServiceManager.getMatterService().getMattersWithClientResults(client, constraint)

        LOG.info("Data for Client Fragment loaded")

        // A null result stays null inside the wrapper. A non-null result is copied into a mutable
        // list.
        return DataWrapper(matters?.toMutableList())
    }
}
