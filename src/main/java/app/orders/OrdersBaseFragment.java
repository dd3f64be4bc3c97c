package app.orders;

/**
 * Базовый фрагмент, создаваемый для фрагментов модуля
 */
abstract class OrdersBaseFragment extends su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment {
}
