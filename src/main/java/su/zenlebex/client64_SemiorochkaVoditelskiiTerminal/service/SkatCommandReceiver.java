/*
 * Single-method contract for passing a SkatCommand to a receiver; receive may throw
 * RemoteException.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.os.RemoteException;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.SkatCommand;

public interface SkatCommandReceiver {
    void receive(SkatCommand cmd) throws RemoteException;
}
