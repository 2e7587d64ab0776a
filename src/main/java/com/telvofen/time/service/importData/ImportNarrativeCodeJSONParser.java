/*
 * Imports narrative codes from a JSON stream and passes each one to the visitor as a new,
 * unsynchronized Narrative.
 */
package com.telvofen.time.service.importData;

import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.service.export.IEntityVisitor;
import com.telvofen.time.service.importData.entity.ImportNarrativeCodeData;
import com.telvofen.time.service.importData.entity.RawNarrativeCode;
import com.telvofen.time.synchronization.JsonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class ImportNarrativeCodeJSONParser implements IEntityParser {
	private static final Logger LOG = Logger.getLogger(
			ImportNarrativeCodeJSONParser.class.getSimpleName(),  
			TelvoFenLoggerFactory.getInstance());  
	
	@Override
	public void parse(final String ownerId, final InputStream is, final IEntityVisitor visitor) {
		try {
			// The whole document is bound before any visit, so on malformed input the error is
			// logged and no narrative reaches the visitor.
			final ImportNarrativeCodeData codingData = JsonUtils.OBJECT_MAPPER.readValue(is, ImportNarrativeCodeData.class);
			// A document without a narrativecodes array visits nothing.
			if(codingData.narrativecodes != null) {
				for(RawNarrativeCode n : codingData.narrativecodes) {
					Narrative narrCode = new Narrative(n.id);
					narrCode.setPrivate(n.isprivate);
					narrCode.setNote(n.narrative);
					narrCode.setDelete(n.tobedeleted);
					// The name is left empty, and the narrative text goes into the note.
					narrCode.setName("");
					// The list comes from each record's owner field.
					narrCode.setList(n.owner);
					narrCode.setSynchronized(false);
		
					visitor.visit(narrCode);
				}
			}
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}
}
