package com.jalvonex.tabletize.commons;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Blocking deque used as a last-in first-out queue: elements are queued at the head, so the most
 * recently queued task is taken first.
 */
public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {

	private static final long serialVersionUID = -4114786347960826192L;

	@Override
	public boolean offer(E e) {
		return super.offerFirst(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		return super.offerFirst(e, timeout, unit);
	}

	@Override
	public boolean add(E e) {
		super.addFirst(e);
		return true;
	}

	@Override
	public void put(E e) throws InterruptedException {
		super.putFirst(e);
	}

}
