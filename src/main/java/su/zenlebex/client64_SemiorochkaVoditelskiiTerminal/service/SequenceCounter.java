/*
 * Hands out per-key sequence numbers as strings: a new key gets "0", and each later call with that
 * key returns one more.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Счетчик порядковых номеров по ключам
 */
public class SequenceCounter {

	private Map<String, Integer> counters;

	public SequenceCounter() {
		counters = new HashMap<>();
	}

	public String nextSequence(String key) {

		String result;

		if (!counters.containsKey(key)) {
			counters.put(key, 0);
			result = "0";
		} else {
			// Example: the second call for a key returns "1".
			Integer current = counters.get(key);
			current++;
			counters.put(key, current);
			result = String.valueOf(current);
		}

		return result;
	}
}
