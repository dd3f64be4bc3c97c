/*
 * Wraps RemoteCallbackList so one thread at a time runs a broadcast. getBroadcastItems, begin or
 * beginBroadcast takes a ReentrantLock, waiting up to one second, then begins the broadcast and
 * returns a list of the callbacks. The caller must then call finishBroadcast or finish, which ends
 * the broadcast and releases the lock. If the lock is not obtained, an empty list comes back with
 * no lock held, and a later finish only logs and swallows the resulting exceptions.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.IInterface;
import android.os.RemoteCallbackList;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.support.AppLog;

/**
 * Обертка над {@link android.os.RemoteCallbackList}, держащая блокировку на время рассылки.
 *
 * @param  <T> Some interface extending the {@link android.os.IInterface}.
 */
public class LockedBroadcaster<T extends IInterface> {

	/**
	 * Public, so registering or unregistering through it bypasses the lock.
	 */
	public RemoteCallbackList<T> callbacks;
	private final Lock lock;
	
	public LockedBroadcaster() {
		lock = new ReentrantLock();
		callbacks = new RemoteCallbackList<>();
	}

	/**
	 * Returns 0 both when the lock is not obtained and when beginBroadcast throws; in the second
	 * case the broadcast is already finished and the lock released here.
	 */
	private int startBroadcast() {
		int len = 0;

		//блокировка держится до finishBroadcast
		if (!acquireLock()) {
			AppLog.logDebug("SkatBroadcast", "Ignoring locked broadcast");
			return 0;
		}

		try {
			len = callbacks.beginBroadcast();
		} catch (Exception e) {
			//Broadcast already active
			e.printStackTrace();
			AppLog.logWarning("SkatBroadcast", "Broadcast already active");
			finishBroadcast();
			releaseLock();
		}

		return len;
	}

	private boolean acquireLock() {
		boolean result = false;
		try {
			// Waits at most one second; an interrupt counts as failure.
			result = lock.tryLock(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			//пофиг
		}

		if (!result) {
			Exception e = new Exception("Can not lock broadcast");
			e.printStackTrace();
		}

		return result;
	}

	private void releaseLock() {
		try {
			// Unlocking from a thread that holds no lock throws IllegalMonitorStateException,
			// which is ignored, so an extra finish does not fail.
			lock.unlock();
		} catch (IllegalMonitorStateException e) {
		}
		catch (Exception e) {
			AppLog.logWarning("SkatBroadcast", "Unlock broadcast failed");
		}
	}
	
	public void finishBroadcast() {
		try {
			callbacks.finishBroadcast();
		} catch (IllegalStateException e) {
			AppLog.logWarning("SkatBroadcast", "Broadcast finish failed");
			e.printStackTrace();
		}
		finally {
			releaseLock();
		}
	}
	
	public ArrayList<T> getBroadcastItems() {
		int len = startBroadcast();
		ArrayList<T> result = new ArrayList<>();
		// Items whose lookup throws NullPointerException are skipped, so the list can be shorter
		// than len.
		for (int i = 0; i < len; i++) {
			try {
				result.add(callbacks.getBroadcastItem(i));
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public ArrayList<T> begin() { return getBroadcastItems(); }

	public ArrayList<T> beginBroadcast() { return getBroadcastItems(); }

	public void finish() { finishBroadcast(); }
}
