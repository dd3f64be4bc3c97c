/*
 * Shows a tabbed pager of printers for printing one order. onCreate reads the order id and its
 * data string from the fragment arguments and builds the pager adapter once. onCreateView binds
 * that adapter to the ViewPager and links the TabLayout to it, and the cancel button returns to
 * the order screen.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.escpos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

import printing.PrintersPagerAdapter;

public class PrintOrderFragment extends BaseFragment {
    View rootView;
    ViewPager viewPager;
    TabLayout tabLayout;
    PrintersPagerAdapter printersAdapter;
    Integer orderId;
    String orderData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderId = getArguments().getInt("orderId", 0);
        orderData = getArguments().getString("data");
        // Built in onCreate rather than onCreateView, so the same adapter and its child pages are
        // reused when the view is recreated; a missing orderId argument becomes 0.
        printersAdapter = new PrintersPagerAdapter(requireContext(), getChildFragmentManager(), orderId, orderData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_escpos_print_order, container, false);
        viewPager = rootView.findViewById(R.id.printersViewPager);
        viewPager.setAdapter(printersAdapter);
        tabLayout = rootView.findViewById(R.id.printersTabLayout);
        tabLayout.setupWithViewPager(viewPager);

        Button buttonCancel = (Button) rootView.findViewById(R.id.cancel);
        buttonCancel.setOnClickListener(this::onCancelClicked);

        return rootView;
    }

    private void onCancelClicked(View view) {
        // false keeps orderFragment itself on the back stack and pops only the screens above it.
        navController.popBackStack(R.id.orderFragment, false);
    }
}
