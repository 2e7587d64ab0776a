/*
 * Collects Narrative objects in memory and ignores other types. On finalize it emits all of them
 * as one JSON text under the configured name.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.synchronization.JsonUtils;

import java.util.ArrayList;

public class StaticNarrativeCodeJSONSerializer implements IEntitySerializer {

	final ArrayList<Narrative> narratives;
	private final String name;

	public StaticNarrativeCodeJSONSerializer(String name) {
		this.narratives = new ArrayList<Narrative>();
		this.name = name;
	}

	@Override
	public void serialize(Object object) {
		if (object instanceof Narrative) {
			narratives.add((Narrative) object);
		}
	}

	@Override
	public void finalize(ISerializeVisitor visitor) {
		// The list is kept after this call, so a second finalize repeats every narrative collected
		// so far.
		String result = JsonUtils.getNarrativesJson(-1L, narratives);
		visitor.visit(name, result);
	}
}
