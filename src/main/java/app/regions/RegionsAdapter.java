/*
 * Adapter that draws a grid of regions, each showing its name, its car and free-order counts, and
 * state flags on a SquareGridLayout. setRegions keeps the caller's list, and the count setters and
 * flashRegion change the Region objects in place, then call notifyDataSetChanged. The selection is
 * held as selectedId and selectedCarsCount. getView marks the matching region as registered and
 * adds the selected car count to its text. flashRegion raises hasNewOrders and posts a delayed
 * clear through the Handler.
 */
package app.regions;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Region;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.SquareGridLayout;

public class RegionsAdapter extends BaseAdapter {
    /**
     * How long, in ms, a flashed region stays highlighted; the value is static, so every adapter
     * shares it.
     */
    static int highlightDelayMs = 400;
    private Context context;
    private List<Region> regions;
    /**
     * The size in pixels; null means getView leaves the layout's text size alone.
     */
    private Float textSize = null;
    /**
     * null means no region is selected.
     */
    private Integer selectedId = null;
    private Integer selectedCarsCount = null;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the delayed clears run on
     * that thread.
     */
    final Handler handler = new Handler();


    public RegionsAdapter(Context context) {
        this.context = context;
        initTextSize();
    }


    /**
     * The region is looked up again by id when the posted job runs. If the list was replaced
     * meanwhile, the flag is cleared on the new object with that id, or nothing happens if that id
     * is gone.
     */
    private void clearNewOrders(int regionId) {
        Region region = findRegion(regionId);
        if (region == null)
            return;
        region.hasNewOrders = false;
        notifyDataSetChanged();
    }


    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.titleText = (TextView) convertView.findViewById(R.id.regionItemTitleText);
        holder.contentText = (TextView) convertView.findViewById(R.id.regionItemContentText);
        holder.gridLayout = (SquareGridLayout) convertView.findViewById(R.id.regionItemLayoutView);
        return holder;
    }


    /**
     * The theme's android:textSize is resolved and converted to pixels with the default display's
     * metrics, so getView applies it in COMPLEX_UNIT_PX.
     */
    private void initTextSize() {
        TypedValue value = new TypedValue ();
        context.getApplicationContext().getTheme().resolveAttribute(android.R.attr.textSize, value, true);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        float px = value.getDimension(metrics);
        textSize = px;
    }


    /**
     * A linear scan that returns the first match. region.id is unboxed for the comparison.
     */
    public Region findRegion(int regionId) {
        if (regions != null) {
            for (Region region : regions) {
                if (region.id == regionId) {
                    return region;
                }
            }
        }
        return null;
    }


    public void flashRegion(final int regionId) {
        // Example: flashRegion(5) highlights region 5 and clears it 400 ms later. With two flashes
        // 300 ms apart, the first posted clear fires only 100 ms after the second flash.
        try {
            Region region = findRegion(regionId);
            if (region == null)
                return;
            region.hasNewOrders = true;
            notifyDataSetChanged();
            Runnable handlerJob = new Runnable() {
                @Override
                public void run() {
                    clearNewOrders(regionId);
                }
            };
            handler.postDelayed(handlerJob, highlightDelayMs);
        } catch (IndexOutOfBoundsException | NullPointerException ignored) {

        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        Region region = (Region) getItem(position);

        // A new row is inflated only when no recycled view is given; a recycled view brings its
        // holder in the tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_regions, parent, false);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder != null) {
            // equals returns false when selectedId is null, but region.id itself must be non-null.
            boolean isSelected = region.id.equals(selectedId);

            holder.titleText.setText(region.name);
            holder.gridLayout.setHasNewOrders(region.hasNewOrders);
            holder.gridLayout.setHasfree(region.hasFreeOrders());
            holder.gridLayout.setRegistered(isSelected);
            // Example: selected with selectedCarsCount 2, cars 7 and free 3 gives "2/7:3",
            // otherwise "7:3". After setSelectedId alone, selectedCarsCount may still be null, and
            // the text becomes "null/7:3".
            if (isSelected)
                holder.contentText.setText(String.format(Locale.getDefault(), "%d/%d:%d", selectedCarsCount, region.cars, region.freeOrders));
            else
                holder.contentText.setText(String.format(Locale.getDefault(), "%d:%d", region.cars, region.freeOrders));
            if (textSize != null) {
                holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                holder.contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
       }

        return convertView;
    }


    @Override
    public int getCount() {
        // A null list yields zero rows, so getItem is never called on it.
        return regions != null ? regions.size() : 0;
    }


    @Override
    public Object getItem(int position) {
        return regions.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id does not stay with a region when the list changes.
        return position;
    }


    public void setCarsCount(int regionId, int carsCount) {
        Region region = findRegion(regionId);
        if (region == null)
            return;
        region.cars = carsCount;
        notifyDataSetChanged();
    }


    public void setFreeOrdersCount(int regionId, int freeOrdersCount) {
        Region region = findRegion(regionId);
        if (region == null)
            return;
        region.freeOrders = freeOrdersCount;
        notifyDataSetChanged();
    }


    /**
     * The list is kept by reference, so the setters below change the caller's Region objects.
     */
    public void setRegions(List<Region> regions) {
        this.regions = regions;
        notifyDataSetChanged();
    }


    public void updateCounts(int regionId, int carsCount, int freeOrdersCount) {
        Region region = findRegion(regionId);
        if (region == null)
            return;
        region.cars = carsCount;
        region.freeOrders = freeOrdersCount;
        notifyDataSetChanged();
    }


    /**
     * setSelection sets both values at once, while setSelectedId keeps the previous
     * selectedCarsCount.
     */
    public void setSelection(int regionId, int carsCount) {
        this.selectedId = regionId;
        this.selectedCarsCount = carsCount;
        notifyDataSetChanged();
    }


    public void setSelectedId(Integer regionId) {
        this.selectedId = regionId;
        notifyDataSetChanged();
    }


    @SuppressWarnings("SameParameterValue")
    public void setTextSize(float size) {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                context.getResources().getDisplayMetrics());
    }


    public boolean isSelected(int regionId) {
        // The null check comes first because comparing with an int unboxes selectedId.
        return selectedId != null && selectedId == regionId;
    }


    static class ViewHolder {
        TextView titleText;
        TextView contentText;
        SquareGridLayout gridLayout;
    }
}
