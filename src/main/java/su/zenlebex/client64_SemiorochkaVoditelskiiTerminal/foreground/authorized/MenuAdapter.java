/*
 * Base grid adapter. A subclass fills items in loadItems, which the constructor calls. getView
 * inflates item_main_menu rows and caches their views in a ViewHolder stored as the row's tag, and
 * it always hides the count text. Item ids equal positions.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Base adapter for menu grids; subclasses fill the item list in {@link #loadItems()}
 */
abstract class MenuAdapter extends BaseAdapter {

    protected Context context;
    /**
     * Stays null until loadItems assigns it; getCount and getItem would throw on a null list.
     */
    protected List<MenuItem> items = null;

    public MenuAdapter(Context c) {
        super();
        context = c;
        // Runs inside the superclass constructor. A subclass's own field initializers have not run
        // yet and will execute afterwards, overwriting any of those fields that loadItems set.
        loadItems();
    }

    protected abstract void loadItems();

    /**
     * Creates a view holder for specified root view
     *
     * @param rootView the inflated item view
     * @return the proper view holder
     */
    private ViewHolder createViewHolder(View rootView) {
        ViewHolder holder = new ViewHolder();
        holder.titleView = rootView.findViewById(R.id.mainMenuGridItemTitleText);
        holder.countView = rootView.findViewById(R.id.mainMenuGridItemCountText);
        holder.iconView = rootView.findViewById(R.id.mainMenuGridItemImage);
        return holder;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        MenuItem item = (MenuItem)getItem(position);

        // A new row is inflated only when there is no recycled view; recycled rows reuse the
        // holder from their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_main_menu, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // A recycled view without a holder tag is returned unchanged.
        if (holder != null) {
            holder.titleView.setText(item.label);
            holder.iconView.setImageResource(item.iconRes);
            holder.countView.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView countView;
        ImageView iconView;
        TextView titleView;
    }

    public static class MenuItem {
        public int iconRes;
        public String key;
        public String label;

        /**
         * key drives click dispatch in the fragments, label is the displayed title, and icon is a
         * drawable resource id.
         */
        public MenuItem(String key, String label, int icon) {
            this.key = key;
            this.label = label;
            iconRes = icon;
        }
    }
}
