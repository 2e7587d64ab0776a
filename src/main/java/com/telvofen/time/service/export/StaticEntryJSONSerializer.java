package com.telvofen.time.service.export;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.synchronization.JsonUtils;

import java.util.ArrayList;

/**
 * Buffers entries and templates and writes them as one JSON document, in the sync format that
 * StaticEntryJSONParser reads back ("entries" and "templates" arrays).
 */
public class StaticEntryJSONSerializer implements IEntitySerializer {

	/**
	 * Held in memory until finalize, so the export's size is bounded by memory.
	 */
	final ArrayList<Entry> entries;
	final ArrayList<EntryTemplate> templates;
	private final String name;

	public StaticEntryJSONSerializer(String name) {
		this.entries = new ArrayList<Entry>();
		this.templates = new ArrayList<EntryTemplate>();
		this.name = name;
	}

	@Override
	public void serialize(Object object) {
		// Objects of any other type are ignored here.
		if (object instanceof Entry) {
			entries.add((Entry) object);
		} else if (object instanceof EntryTemplate) {
			templates.add((EntryTemplate) object);
		}
	}

	@Override
	public void finalize(ISerializeVisitor visitor) {
		// Writes one document even when both lists are empty. The arguments other than the lists
		// are passed exactly as given.
		visitor.visit(name, JsonUtils.getSyncEntriesJson(-1, entries, templates, false, false));
	}
}
