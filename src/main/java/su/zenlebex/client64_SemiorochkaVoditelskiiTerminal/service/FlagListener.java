/*
 * A one-method listener interface that is handed a single boolean value.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

interface FlagListener {
    void onCheckResult(boolean value);
}
