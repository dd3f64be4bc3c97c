/*
 * Wraps a StoredRecord as an article whose fields live in record columns with other names: the id
 * in id, the title in name, the timestamp string in description, the priority in status, the body
 * text in code, the push id in note, and the flag returned by getUnread in active. toJson and
 * fromJson map these columns to JSON keys. COMPARATOR orders lists by the active flag, then
 * priority, then timestamp. getFormattedDate reads the timestamp as epoch milliseconds and turns
 * it into a two-line day and time label.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.annotation.SuppressLint;
import android.os.Parcelable;

import app.support.AppLog;
import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.StoredRecord;

public class Article extends Model<StoredRecord> {

    public Article() {
        item = new StoredRecord();
    }

    public Article(StoredRecord storedRecord) {
        item = storedRecord;
    }

    /**
     * Builds a fresh record, so text and push id stay unset until their setters run.
     */
    public Article(Integer id, String title, String timestamp, int priority) {
        item = new StoredRecord();
        this.setId(id);
        this.setTitle(title);
        this.setTimestamp(timestamp);
        this.setPriority(priority);
    }

    /**
     * Lets Android rebuild an Article from a Parcel; ModelCreatorFactory builds it for this class.
     */
    public static final Parcelable.Creator<Article> CREATOR = new ModelCreatorFactory<Article>().create(Article.class);

    public Integer getId() {
        return item.id;
    }

    public Boolean getUnread() {
        return item.active;
    }

    public String getText() {
        return item.code;
    }

    public String getTitle() {
        return item.name;
    }

    public void setId(Integer id) {
        item.id = id;
    }

    public void setPriority(int priority) {
        item.status = priority;
    }

    public void setPushId(String pushId) {
        item.note = pushId;
    }

    public void setText(String text) {
        item.code = text;
    }

    public void setTimestamp(String timestamp) {
        item.description = timestamp;
    }

    public void setTitle(String title) {
        item.name = title;
    }

    /**
     * Always writes id, title, timestamp and priority, but org.json drops a key put with a null
     * value, so a missing title or timestamp is simply absent. Text and push id are written only
     * when non-empty. A JSONException is printed and the partly filled object is returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", item.id);
            jsonObject.put("title", item.name);
            jsonObject.put("timestamp", item.description);
            jsonObject.put("priority", item.status);
            if (!StringUtils.isEmpty(item.code)) jsonObject.put("text", item.code);
            if (!StringUtils.isEmpty(item.note)) jsonObject.put("pushId", item.note);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Copies only keys that are present and not JSON null, so absent keys keep their current
     * values. Fields are read in order, so a value that cannot be converted, such as a non-numeric
     * priority, throws and stops the rest while earlier fields stay set.
     */
    @Override
    public void fromJson(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.setId(jsonObject.getInt("id"));
            }
            if (jsonObject.has("title") && !jsonObject.isNull("title")) {
                this.setTitle(jsonObject.getString("title"));
            }
            if (jsonObject.has("timestamp") && !jsonObject.isNull("timestamp")) {
                this.setTimestamp(jsonObject.getString("timestamp"));
            }
            if (jsonObject.has("priority") && !jsonObject.isNull("priority")) {
                this.setPriority(jsonObject.getInt("priority"));
            }
            if (jsonObject.has("text") && !jsonObject.isNull("text")) {
                this.setText(jsonObject.getString("text"));
            }
            if (jsonObject.has("pushId") && !jsonObject.isNull("pushId")) {
                this.setPushId(jsonObject.getString("pushId"));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts entries whose active flag is false before true ones, then higher status first, then
     * larger timestamp first. Example: two inactive articles with priorities 2 and 5 give
     * Integer.compare(5, 2) = 1, so the priority-5 one sorts first. An empty timestamp counts as 0
     * and sorts last within its group; a non-numeric one throws NumberFormatException.
     */
    public static Comparator<Article> COMPARATOR = new Comparator<Article>() {
        @Override
        public int compare(Article item1, Article item2) {
            int compare = Boolean.compare(item1.item.active, item2.item.active);
            if (compare != 0) return compare;
            compare = Integer.compare(item2.item.status, item1.item.status); // highest priority first
            if (compare != 0) return compare;
            long date1 = StringUtils.isEmpty(item1.item.description) ? 0 : Long.parseLong(item1.item.description);
            long date2 = StringUtils.isEmpty(item2.item.description) ? 0 : Long.parseLong(item2.item.description);
            return Long.compare(date2, date1); // latest timestamp first
        }
    };

    /**
     * Two articles are equal when their ids are equal; title, text and flags are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Article)
            return this.getId().equals(((Article)obj).getId());
        else
            return false;
    }

    /**
     * The pattern gives day.month, a line break, then hours:minutes, so 5 March at 14:07 becomes
     * "05.03\n14:07". When the timestamp is empty or not a number, a warning is logged and the
     * current time is formatted instead.
     */
    public String getFormattedDate() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat f = new SimpleDateFormat("dd.MM\nHH:mm", Locale.GERMAN);
        if (!StringUtils.isEmpty(item.description))
            try {
                return f.format(new Date(Long.valueOf(item.description)));
            }
            catch (NumberFormatException e) {
                AppLog.logWarning("article", "Article date format exception: " + e.getMessage());
            }
        return f.format(new Date());
    }
}
