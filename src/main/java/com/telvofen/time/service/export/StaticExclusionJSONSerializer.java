/*
 * Collects Exclusion objects in memory and ignores other types. On finalize it writes all of them
 * as one JSON text under the configured name.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.core.model.entity.Exclusion;
import com.telvofen.time.synchronization.JsonUtils;

import java.util.ArrayList;

public class StaticExclusionJSONSerializer implements IEntitySerializer {

	final ArrayList<Exclusion> exclusions;
	private String name;

	public StaticExclusionJSONSerializer(String name) {
		this.exclusions = new ArrayList<Exclusion>();
		this.name = name;
	}

	@Override
	public void serialize(Object object) {
		if (object instanceof Exclusion) {
			exclusions.add((Exclusion) object);
		}
	}

	@Override
	public void finalize(ISerializeVisitor visitor) {
		// The list is not cleared, so a repeated finalize emits every exclusion gathered so far.
		String excludesJson = JsonUtils.getSyncExcludesJson(exclusions);
		visitor.visit(name, excludesJson);
	}
}
