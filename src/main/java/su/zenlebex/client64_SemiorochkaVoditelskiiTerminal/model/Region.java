/*
 * Holds a region's id, name, car count, free-order count and new-order flag, and converts them to
 * and from a flat JSON object with the same key names. fromJson overwrites only fields whose keys
 * are present and non-null, so the field defaults or earlier values stay otherwise.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Region extends ParcelableJsonObject {
  public static final Parcelable.Creator<Region> CREATOR = new ModelCreatorFactory<Region>().create(Region.class);
  public Integer id;

  public String name;

  public Integer cars = 0;

  public Integer freeOrders = 0;

  public boolean hasNewOrders = false;

  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("id", id);
      json.put("name", name);
      json.put("cars", cars);
      json.put("freeOrders", freeOrders);
      json.put("hasNewOrders", hasNewOrders);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    return json;
  }

  @Override
  public void fromJson(JSONObject json) {
    try {
      // The isNull check skips explicit JSON nulls, which getInt and getString would otherwise
      // turn into an exception or the text "null".
      if (json.has("id") && !json.isNull("id")) {
        id = json.getInt("id");
      }
      if (json.has("name") && !json.isNull("name")) {
        name = json.getString("name");
      }
      if (json.has("cars") && !json.isNull("cars")) {
        cars = json.getInt("cars");
      }
      if (json.has("freeOrders") && !json.isNull("freeOrders")) {
        freeOrders = json.getInt("freeOrders");
      }
      if (json.has("hasNewOrders") && !json.isNull("hasNewOrders")) {
        hasNewOrders = json.getBoolean("hasNewOrders");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public boolean hasFreeOrders() {
    // A null or zero count means no free orders.
    return freeOrders!=null && freeOrders>0;
  }
}
