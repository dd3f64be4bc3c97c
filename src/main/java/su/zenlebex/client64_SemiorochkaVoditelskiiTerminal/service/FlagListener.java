package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

interface FlagListener {
    void onChanged(boolean value);
}
