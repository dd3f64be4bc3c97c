/*
 * Feeds a photo grid from two parallel lists, photo items and their square thumbnails, kept at the
 * same index. addItem and replaceItem decode the item's file through the content resolver and crop
 * it with scaleToSquare, falling back to an unscaled decode and storing null when both fail.
 * getView reuses tiles through a ViewHolder kept in the view tag and shows the thumbnail plus
 * progress taken from the item's upload state. startLoading, setLoadingText and stopLoading change
 * that state, and each then calls notifyDataSetChanged.
 */
package app.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.support.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class PhotoGridAdapter extends BaseAdapter
{
    public static String TAG = "GridAdapter";
    private Context context;
    private List<PhotoItem> items;
    /**
     * Same length and order as items; an entry is null when addItem skipped loading or both
     * decodes failed.
     */
    private List<Bitmap> bitmaps; //Отвечает за непосредственно отображение плиток

    public PhotoGridAdapter(Context context)
    {
        this.context = context;
        items = new ArrayList<>();
        bitmaps = new ArrayList<>();
    }

    // Хранит views плитки
    public static class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
        TextView progressText;
    }

    /**
     * Runs once per newly inflated tile; CENTER_CROP lets non-square bitmaps, like the unscaled
     * fallback, fill the tile.
     */
    private ViewHolder createHolder(View view)
    {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imageView = view.findViewById(R.id.grid_item_image);
        viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewHolder.progressBar = view.findViewById(R.id.image_progressBar);
        viewHolder.progressText = view.findViewById(R.id.progress_text);
        return viewHolder;
    }

    // добавляем элемент
    public void addItem(PhotoItem _item, boolean loadFromFile)
    {
        Bitmap bmp = null;
        items.add(_item);
        if(loadFromFile) {
            try {
                // A null file throws NullPointerException here; the catch takes it and the
                // fallback then fails the same way.
                Uri bmpUri = Uri.fromFile(_item.file);
                bmp = scaleToSquare(MediaStore.Images.Media.getBitmap(context.getContentResolver(), bmpUri));
            }
            catch (NullPointerException | IOException | OutOfMemoryError e) {
                AppLog.logWarning(TAG, e.toString());
                try {
                    bmp = BitmapFactory.decodeFile(_item.file.getAbsolutePath());
                }
                catch(Exception | OutOfMemoryError e1) {
                    AppLog.logError(TAG, e1.toString());
                    String message = "Не удалось создать уменьшенную копию изображения: " + e.getMessage();
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        }
        bitmaps.add(bmp);
        notifyDataSetChanged();
    }

    // очистка
    public void clear()
    {
        items.clear();
        bitmaps.clear();
        notifyDataSetChanged();
    }

    // уменьшает до 512 пикселей по большей стороне и обрезает до квадрата по центру
    public Bitmap scaleToSquare(Bitmap bmp)
    {
        int tmpWidth, tmpHeight;
        if(bmp.getWidth() > 512 || bmp.getHeight() > 512)
        {
            if(bmp.getWidth() > bmp.getHeight())
            {
                tmpWidth = 512;
                tmpHeight = bmp.getHeight() * 512 / bmp.getWidth();
            }
            else
            {
                tmpWidth = bmp.getWidth() * 512 / bmp.getHeight();
                tmpHeight = 512;
            }
            bmp = Bitmap.createScaledBitmap(bmp, tmpWidth, tmpHeight, false);
            System.gc();
        }

        if(bmp.getWidth() >= bmp.getHeight())
        {
            bmp = Bitmap.createBitmap(
                    bmp,
                    bmp.getWidth()/2 - bmp.getHeight()/2,
                    0,
                    bmp.getHeight(),
                    bmp.getHeight());
        }
        else
        {
            bmp = Bitmap.createBitmap(
                    bmp,
                    0,
                    bmp.getHeight()/2 - bmp.getWidth()/2,
                    bmp.getWidth(),
                    bmp.getWidth());
        }

        return bmp;
    }

    public void stopLoading(int _position)
    {
        getItemAt(_position).state.loading = false;
        getItemAt(_position).state.statusText = "";
        notifyDataSetChanged();
    }

    /**
     * A null convertView is inflated and given a new ViewHolder in its tag; a recycled one gets
     * its holder back from the tag. The thumbnail set here may be null.
     */
    @Override
    public View getView(int _position, View _view, ViewGroup viewGroup)
    {
        // в position приходит очередной индекс (номер) изображения
        PhotoItem item = getItemAt(_position);
        ViewHolder viewHolder;
        if (_view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _view = inflater.inflate(R.layout.item_photo, null);
            viewHolder = createHolder(_view);
            _view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) _view.getTag();
        }
        if(viewHolder != null) {
            viewHolder.imageView.setImageBitmap(bitmaps.get(_position));
            // Both branches set the bar and the text, so a recycled tile never keeps the previous
            // item's progress.
            if(item.state.loading) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressText.setText(item.state.statusText);
            }
            else {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressText.setText("");
            }
        }
        return _view;
    }

    public void startLoading(int _position)
    {
        getItemAt(_position).state.loading = true;
        getItemAt(_position).state.statusText = "";
        notifyDataSetChanged();
    }

    /**
     * getView shows this text only while the item is loading.
     */
    public void setLoadingText(int _position, String _text)
    {
        getItemAt(_position).state.statusText = _text;
        notifyDataSetChanged();
    }


    /**
     * Always reloads the thumbnail from the file with the same scale-then-fallback steps as
     * addItem; the position must already exist, and set keeps both list lengths unchanged.
     */
    public void replaceItem(PhotoItem _item, int _position)
    {
        Bitmap bmp = null;
        items.set(_position, _item);
        try {
            Uri bmpUri = Uri.fromFile(_item.file);
            bmp = scaleToSquare(MediaStore.Images.Media.getBitmap(context.getContentResolver(), bmpUri));
        }
        catch (NullPointerException | IOException | OutOfMemoryError e) {
            AppLog.logWarning(TAG, e.toString());
            try {
                bmp = BitmapFactory.decodeFile(_item.file.getAbsolutePath());
            }
            catch(Exception e1) {
                AppLog.logError(TAG, e1.toString());
                String message = "Не удалось создать уменьшенную копию изображения: " + e.getMessage();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
        bitmaps.set(_position, bmp);
        notifyDataSetChanged();
    }

    public PhotoItem getItemAt(int _index)
    {
        return items.get(_index);
    }

    /**
     * Returns the live list; adding or removing through it leaves bitmaps out of step and skips
     * the grid refresh.
     */
    public List<PhotoItem> getItems()
    {
        return items;
    }


    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int pos)
    {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos)
    {
        return pos;
    }
}
