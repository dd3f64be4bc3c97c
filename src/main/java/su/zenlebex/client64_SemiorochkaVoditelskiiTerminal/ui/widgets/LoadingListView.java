/*
 * Extends ListView so its empty view can show either a loading panel or an empty-list panel. A
 * single flag picks which panel is visible. It starts as loading and is cleared when the adapter
 * first reports a data change, so the empty view moves from the loading panel to the empty panel
 * once data has arrived.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class LoadingListView extends ListView {

    public LoadingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Controls visible child of empty View
     */
    private boolean loading = true;

    /**
     * Does nothing unless an empty view is set and it contains both panels with these ids;
     * otherwise visibility is left as it was.
     */
    private void updateEmptyView()
    {
        View emptyView = getEmptyView();

        if (emptyView == null)
            return;

        LinearLayout emptyViewEmpty = (LinearLayout) emptyView.findViewById(R.id.emptyListEmpty);
        LinearLayout emptyViewLoading = (LinearLayout) emptyView.findViewById(R.id.emptyListLoading);

        if (emptyViewEmpty != null && emptyViewLoading != null) {
            emptyViewEmpty.setVisibility(loading ? View.GONE : View.VISIBLE);
            emptyViewLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        updateEmptyView();
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        super.setAdapter(adapter);

        // Any notifyDataSetChanged on the adapter ends loading, while invalidation leaves the flag
        // alone.
        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                setLoading(false);
            }

            @Override
            public void onInvalidated() {};
        });
    }
}
