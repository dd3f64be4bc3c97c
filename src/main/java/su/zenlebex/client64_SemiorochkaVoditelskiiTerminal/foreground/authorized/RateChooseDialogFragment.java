/*
 * Shows a dialog listing the service's loaded rates, plus the parent rate of the current order's
 * rate when that rate has a fare, and hands the tapped rate to the parent fragment.
 * showRateChooser builds the list, shows a toast and stops when no rates can be shown, and
 * otherwise creates the dialog through newInstance, which stores the list in the arguments under
 * "rates". onCreate copies that list into the adapter, onCreateView binds the adapter to the list
 * view, and onItemClick passes the chosen item on and dismisses.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseDialogFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

/**
 * Диалог со списком тарифов
 * Отображаемые тарифы: загруженные тарифы и тариф текущего заказа
 *
 * Выбранный тариф передаётся родительскому фрагменту через onRateChosen
 */
public class RateChooseDialogFragment extends BaseDialogFragment
        implements AdapterView.OnItemClickListener {

    /**
     * onItemClick checks getParentFragment() against this interface, so the dialog must be added
     * through the parent's child fragment manager, as showRateChooser does.
     */
    public interface OnRateChosenListener {
        void onRateChosen(Rate selectedRate);
    }

    /**
     * Filled in onCreate with the same items as rates; onItemClick reads the chosen rate from here
     * by position.
     */
    ArrayAdapter<Rate> rateAdapter;
    ArrayList<Rate> rates;

    public static RateChooseDialogFragment newInstance(ArrayList<Rate> rates) {
        RateChooseDialogFragment fragment = new RateChooseDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("rates", rates);
        fragment.setArguments(args);
        return fragment;

    }

    public static void showRateChooser(Fragment parentFragment, SkatService2 service) {
        ArrayList<Rate> allRates = null;

        try {
            // A RemoteException aborts with a toast, but a null result is not rejected here and is
            // handled further down.
            allRates = (ArrayList<Rate>) service.getRates();
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(parentFragment.getContext(), R.string.there_is_no_rates_for_quanetro, Toast.LENGTH_SHORT).show();
            return;
        }

        //добавляем тариф текущего заказа
        try {
            Order currentOrder = service.getCurrentOrder();
            if (currentOrder != null) {
                Rate currentRate = currentOrder.getRate();
                if(currentRate != null && currentRate.hasFare()) {
                    if (allRates == null)
                        allRates = new ArrayList<>();
                    // The parent rate is added rather than currentRate itself; contains compares
                    // with Rate.equals, so it is skipped only when equals finds a match.
                    if (!allRates.contains(currentRate.getParentRate()))
                        allRates.add(currentRate.getParentRate());
                }
            }
        } catch (RemoteException e) {
            // Failing to read the current order is only logged, and the rates already loaded are
            // still shown.
            e.printStackTrace();
        }

        // Reached when the service gave no rates and no current-order rate was added.
        if (allRates == null || allRates.size() == 0) {
            Toast.makeText(parentFragment.getContext(), R.string.there_is_no_avialable_rates, Toast.LENGTH_SHORT).show();
            return;
        }

        RateChooseDialogFragment rateChooser = newInstance(allRates);
        FragmentTransaction ft = parentFragment.getChildFragmentManager().beginTransaction();
        // Added as a child of parentFragment, which makes it the target found in onItemClick.
        ft.add(rateChooser, "RateChooseDialogFragment");
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created before the arguments are checked, so onCreateView always has one;
        // without arguments it stays empty and the empty view is shown.
        rateAdapter = new ArrayAdapter<>(requireContext(), R.layout.item_list_string);

        Bundle args = getArguments();
        if (args == null)
            return;

        rates = args.getParcelableArrayList("rates");
        rateAdapter.addAll(rates);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_start_quanetro_dialog, container, false);
        ListView ratesList = rootView.findViewById(R.id.ratesList);
        ratesList.setEmptyView(rootView.findViewById(R.id.emptyList));
        ratesList.setOnItemClickListener(this);
        ratesList.setAdapter(rateAdapter);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment owner = getParentFragment();
        if (owner instanceof OnRateChosenListener)
            ((OnRateChosenListener)owner).onRateChosen(rateAdapter.getItem(position));
        // The dialog closes whether or not any parent received the rate.
        dismiss();
    }

}
