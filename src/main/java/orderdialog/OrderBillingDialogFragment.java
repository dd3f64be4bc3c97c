/*
 * Shows a fare breakdown for one order, taken from a JSON string passed in the fragment arguments.
 * onCreate parses that string into orderJson, and onCreateView reads it to set the total, show or
 * hide each surcharge row, and build one list of rows. That list holds regular counters, then
 * counters for extras, then any extras that have no counter of their own. createCounterView turns
 * a TaxCounter into a main row plus nested small rows for its non-zero parts, using the two
 * inflating helpers. The OK button only closes the dialog.
 */
package orderdialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseDialogFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.ExtraTaxCounter;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters.TaxCounter;

public class OrderBillingDialogFragment extends BaseDialogFragment {

    private JSONObject orderJson;
    private View dialogView;

    /**
     * Lets the dialog be closed with the back key or an outside tap, as well as with the OK
     * button.
     */
    public OrderBillingDialogFragment() {
        setCancelable(true);
    }

    /**
     * Builds one counter row whose price is the counter's total, with a nested list that breaks
     * the total into wait, distance, travel-time and stand parts, in that order.
     */
    private View createCounterView(LayoutInflater inflater, ViewGroup root, TaxCounter counter) {
        String name = counter.getRateName();
        // The main row of a counter has no value column, so that text view is set to null.
        String value = null;
        String price = counter.getTotalAmount().toPlainString();

        // Counters for extras are labelled with the extra's own name instead of the rate name.
        if (counter instanceof ExtraTaxCounter) {
            ExtraTaxCounter extraCounter = (ExtraTaxCounter)counter;
            name = extraCounter.getGlobalExtra().getName();
        }

        View view = createBillingItem(inflater, root, name, value, price);
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.items);

        BigDecimal waitTaxes = counter.getWaitAmount();
        // compareTo ignores scale, so an amount such as 0.00 counts as zero and its sub-row is
        // left out; equals would treat 0.00 and 0 as different.
        if (waitTaxes.compareTo(BigDecimal.ZERO) != 0) {
            layout.addView(createSmallBillingItem(inflater, layout, getString(R.string.wait_time), counter.getWaitTimeText(), waitTaxes.toPlainString()));
        }

        BigDecimal distanceTaxes = counter.getDistanceAmount();
        if (distanceTaxes.compareTo(BigDecimal.ZERO) != 0) {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale; e.g.
            // 3.5 is shown as "3.50".
            String distance = String.format(Locale.ENGLISH,"%.2f", counter.distance);
            layout.addView(createSmallBillingItem(inflater, layout, getString(R.string.distance), distance, distanceTaxes.toPlainString()));
        }

        BigDecimal timeTaxes = counter.getTimeAmount();
        if (timeTaxes.compareTo(BigDecimal.ZERO) != 0) {
            layout.addView(createSmallBillingItem(inflater, layout, getString(R.string.travel_time), counter.getTotalTimeText(), timeTaxes.toPlainString()));
        }

        BigDecimal standTaxes = counter.getStandAmount();
        if (standTaxes.compareTo(BigDecimal.ZERO) != 0) {
            layout.addView(createSmallBillingItem(inflater, layout, getString(R.string.stand), counter.getStandTimeText(), standTaxes.toPlainString()));
        }

        // Hides the nested list when every part was zero, so no empty block is shown under the
        // main row.
        layout.setVisibility(layout.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Inflates without attaching; passing root only supplies layout parameters, and the caller
     * adds the returned view itself.
     */
    private View createBillingItem(LayoutInflater inflater, ViewGroup root, String name, String value, String price) {
        View view = inflater.inflate(R.layout.item_order_billing, root, false);

        TextView nameTextView = (TextView)view.findViewById(R.id.name);
        nameTextView.setText(name);

        TextView valueTextView = (TextView)view.findViewById(R.id.value);
        valueTextView.setText(value);

        TextView priceTextView = (TextView)view.findViewById(R.id.price);
        priceTextView.setText(price);

        return view;
    }

    /**
     * Same as createBillingItem but with the compact layout used for the nested sub-rows of a
     * counter.
     */
    private View createSmallBillingItem(LayoutInflater inflater, ViewGroup root, String name, String value, String price) {
        View view = inflater.inflate(R.layout.item_order_billing_small, root, false);

        TextView nameTextView = (TextView)view.findViewById(R.id.name);
        nameTextView.setText(name);

        TextView valueTextView = (TextView)view.findViewById(R.id.value);
        valueTextView.setText(value);

        TextView priceTextView = (TextView)view.findViewById(R.id.price);
        priceTextView.setText(price);

        return view;
    }

    /**
     * The JSON travels as a string under the "data" key and is parsed again in onCreate, so it is
     * rebuilt whenever the fragment is recreated from its arguments.
     */
    public static OrderBillingDialogFragment newInstance(String orderJson) {
        OrderBillingDialogFragment fragment = new OrderBillingDialogFragment();

        Bundle args = new Bundle();
        args.putString("data", orderJson);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, orderJson stays null.
        Bundle args = this.getArguments();
        if (null == args)
            return;

        String data = args.getString("data");

        // If parsing fails, the stack trace is printed and orderJson keeps its previous value.
        try {
            orderJson = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup root, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.fragment_order_billing_dialog, root, false);

        Button button = (Button)dialogView.findViewById(R.id.okButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        try {
            TextView totalPrice = (TextView)dialogView.findViewById(R.id.totalPrice);
            totalPrice.setText(orderJson.getString("fare"));

            LinearLayout roundPriceLayout = (LinearLayout)dialogView.findViewById(R.id.roundPriceLayout);
            // Each optional row depends on one numeric field: a value that compares equal to zero
            // hides the row, and any other value is shown as the original JSON string, not the
            // BigDecimal form.
            BigDecimal roundTo = new BigDecimal(orderJson.getString("roundTo"));
            if (roundTo.compareTo(BigDecimal.ZERO) == 0) {
                roundPriceLayout.setVisibility(View.GONE);
            } else {
                roundPriceLayout.setVisibility(View.VISIBLE);
                TextView roundPriceTextView = (TextView)dialogView.findViewById(R.id.roundPrice);
                roundPriceTextView.setText(orderJson.getString("roundTo"));
            }

            LinearLayout minPriceLayout = (LinearLayout)dialogView.findViewById(R.id.minimumPriceLayout);
            BigDecimal minFare = new BigDecimal(orderJson.getString("minFare"));
            if (minFare.compareTo(BigDecimal.ZERO) == 0) {
                minPriceLayout.setVisibility(View.GONE);
            } else {
                minPriceLayout.setVisibility(View.VISIBLE);
                TextView minPriceTextView = (TextView)dialogView.findViewById(R.id.minimumPrice);
                minPriceTextView.setText(orderJson.getString("minFare"));
            }

            LinearLayout seatLayout = (LinearLayout)dialogView.findViewById(R.id.seatPriceLayout);
            BigDecimal seatPrice = new BigDecimal(orderJson.getString("seatPrice"));
            if (seatPrice.compareTo(BigDecimal.ZERO) == 0) {
                seatLayout.setVisibility(View.GONE);
            } else {
                seatLayout.setVisibility(View.VISIBLE);
                TextView seatTextView = (TextView)dialogView.findViewById(R.id.seatPrice);
                seatTextView.setText(orderJson.getString("seatPrice"));
            }

            // Only the waiting price decides visibility; the waiting time string is shown next to
            // it, whatever its value.
            LinearLayout waitingTimeLayout = (LinearLayout)dialogView.findViewById(R.id.waitingPriceLayout);
            BigDecimal waitingPrice = new BigDecimal(orderJson.getString("waitingPrice"));
            if (waitingPrice.compareTo(BigDecimal.ZERO) == 0) {
                waitingTimeLayout.setVisibility(View.GONE);
            } else {
                waitingTimeLayout.setVisibility(View.VISIBLE);
                TextView waitingTimeTextView = (TextView)dialogView.findViewById(R.id.waitingTime);
                waitingTimeTextView.setText(orderJson.getString("waitingTime"));
                TextView waitingPriceTextView = (TextView)dialogView.findViewById(R.id.waitingPrice);
                waitingPriceTextView.setText(orderJson.getString("waitingPrice"));
            }

            LinearLayout discountLayout = (LinearLayout)dialogView.findViewById(R.id.discountLayout);
            BigDecimal discount = new BigDecimal(orderJson.getString("discount"));
            if (discount.compareTo(BigDecimal.ZERO) == 0) {
                discountLayout.setVisibility(View.GONE);
            } else {
                discountLayout.setVisibility(View.VISIBLE);
                TextView discountTextView = (TextView)dialogView.findViewById(R.id.discount);
                discountTextView.setText(orderJson.getString("discount"));
            }

            LinearLayout markupLayout = (LinearLayout)dialogView.findViewById(R.id.markupLayout);
            BigDecimal markup = new BigDecimal(orderJson.getString("markup"));
            if (markup.compareTo(BigDecimal.ZERO) == 0) {
                markupLayout.setVisibility(View.GONE);
            } else {
                markupLayout.setVisibility(View.VISIBLE);
                TextView markupTextView = (TextView) dialogView.findViewById(R.id.markup);
                markupTextView.setText(orderJson.getString("markup"));
            }

            LinearLayout countersLayout = (LinearLayout)dialogView.findViewById(R.id.countersLayout);

            // The list starts empty, so only rows added below appear in it.
            countersLayout.removeAllViews();

            JSONObject countersJson = orderJson.getJSONObject("counters");

            // Rows follow the key order of the "counters" object, and each value is turned into a
            // TaxCounter.
            Iterator<String> iterator = countersJson.keys();
            while(iterator.hasNext()) {
                String name = iterator.next();

                JSONObject counterData = countersJson.getJSONObject(name);
                // Rows are inflated against the dialog root, not countersLayout, which only
                // receives them through addView.
                TaxCounter counter = new TaxCounter(counterData);

                View view = createCounterView(inflater, root, counter);
                countersLayout.addView(view);
            }

            // Ids of extras that already have their own counter; these are not listed again below
            List<Integer> extraTaxes = new ArrayList<Integer>();

            // Counters for extras come after the regular counters; each one also records its
            // extra's id.
            JSONObject extrasCountersJson = orderJson.getJSONObject("extrasCounters");
            iterator = extrasCountersJson.keys();
            while(iterator.hasNext()) {
                String name = iterator.next();

                JSONObject counterData = extrasCountersJson.getJSONObject(name);
                ExtraTaxCounter counter = new ExtraTaxCounter(counterData);

                // List.contains compares with equals, so ids match by value, e.g. a recorded 7
                // matches an extra whose getExtraId gives 7.
                extraTaxes.add((Integer) counter.getGlobalExtra().getId());

                View view = createCounterView(inflater, root, counter);
                countersLayout.addView(view);
            }

            JSONArray extras = orderJson.getJSONArray("extras");
            // Extras are shown last, and only the ones without a counter row of their own, so no
            // extra is listed twice.
            for (int i = 0; i < extras.length(); ++i) {
                JSONObject extraData = extras.getJSONObject(i);
                OrderExtra extra = new OrderExtra(extraData);

                if (extraTaxes.contains(extra.getExtraId()))
                    continue;

                // The count column is filled only for more than one unit, e.g. a count of 3 gives
                // "x3"; a single unit leaves it empty.
                String countStr = null;
                if (extra.getCount() > 1)
                    countStr = String.format(Locale.US, "x%d", extra.getCount());

                // A null price is shown as an empty price column.
                String price = "";
                if (null != extra.getPrice())
                    price = extra.getPrice().toPlainString();

                View view = createBillingItem(inflater, root, extra.getName(), countStr, price);
                countersLayout.addView(view);
            }

        } catch (JSONException e) {
            // A JSONException stops the build at that point; rows and values already set stay on
            // screen, and the view is still returned.
            e.printStackTrace();
        }

        return dialogView;
    }
}
