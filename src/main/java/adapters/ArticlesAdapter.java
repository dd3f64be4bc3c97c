/*
 * Feeds a list view from a private copy of articles. setArticles replaces that copy and asks the
 * list to redraw, and getView fills the date and title of a recycled or newly inflated row,
 * drawing unread articles in bold.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article;

/**
 * Список новостей: дата и заголовок; непрочитанные выделены жирным
 */
public class ArticlesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Article> articles = new ArrayList<>();

    public ArticlesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Copies the items, so later changes to the caller's list do not reach the adapter until the
     * next call; null leaves the list empty.
     */
    public void setArticles(List<Article> items) {
        articles.clear();
        if (items != null) {
            articles.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // An article without an id falls back to its position, e.g. the third row reports 2.
        Integer id = articles.get(position).getId();
        return id != null ? id : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one; because no holder is kept, both text
        // views are looked up again each time.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_article, parent, false);
        Article article = articles.get(position);

        TextView dateText = view.findViewById(R.id.articleDateText);
        dateText.setText(article.getFormattedDate());

        // item.active is the read mark (ArticleStorage.setRead)
        boolean read = Boolean.TRUE.equals(article.item.active);
        TextView titleText = view.findViewById(R.id.articleTitleText);
        titleText.setText(article.getTitle());
        // A null read flag counts as unread, so the title is bold. The typeface is set in both
        // cases because a recycled row may still carry the previous article's style.
        titleText.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
        return view;
    }
}
