package com.jalvonex.tabletize.commons;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Blocking deque used as a last-in first-out work queue: the executor offers each task at the head,
 * so the most recently queued task is taken first.
 */
public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {

	private static final long serialVersionUID = -4114786347960826192L;

	@Override
	public boolean offer(E e) {
		return super.offerFirst(e);
	}

}
