/*
 * Chains several entity iterators into one: iterate hands the same visitor to each added iterator
 * in the order they were added, so visits come grouped by source.
 */
package com.telvofen.time.service.export;

import java.util.ArrayList;

public class CompositeEntityIterator implements IEntityIterator {

	private final ArrayList<IEntityIterator> iterators;

	public CompositeEntityIterator() {
		this.iterators = new ArrayList<IEntityIterator>();
	}

	/**
	 * Returns this so additions can be chained.
	 */
	public CompositeEntityIterator add(IEntityIterator iterator) {
		this.iterators.add(iterator);
		return this;
	}

	@Override
	public void iterate(IEntityVisitor visitor) {
		for (IEntityIterator iterator : iterators) {
			iterator.iterate(visitor);
		}
	}
}
