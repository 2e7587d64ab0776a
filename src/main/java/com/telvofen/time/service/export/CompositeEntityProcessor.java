/*
 * Passes each object to every added processor in insertion order; each processor checks the type
 * itself, so one composite can hold savers for different entity kinds.
 */
package com.telvofen.time.service.export;

import java.util.ArrayList;

public class CompositeEntityProcessor implements IEntityProcessor {

	private final ArrayList<IEntityProcessor> processors;

	public CompositeEntityProcessor() {
		this.processors = new ArrayList<IEntityProcessor>();
	}

	/**
	 * Returns this so additions can be chained.
	 */
	public CompositeEntityProcessor add(IEntityProcessor processor) {
		this.processors.add(processor);
		return this;
	}

	@Override
	public void process(Object object) {
		for (IEntityProcessor processor : processors) {
			processor.process(object);
		}
	}
}
