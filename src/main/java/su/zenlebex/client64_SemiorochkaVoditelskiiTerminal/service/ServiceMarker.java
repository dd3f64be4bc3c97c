/*
 * Declares an empty final class with no members or behavior.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

public final class ServiceMarker {

}
