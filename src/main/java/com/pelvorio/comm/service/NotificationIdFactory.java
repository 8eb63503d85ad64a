package com.pelvorio.comm.service;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new notification id on each call, so notifications do not replace each other.
 */
public class NotificationIdFactory {
	private static final AtomicInteger lastId = new AtomicInteger(0);

	public static int create() {
		return lastId.incrementAndGet();
	}
}
