/*
 * Holds a city entry with a numeric id, a distance, and the city's name and coordinates, all kept
 * in one ValueRecord. fromJson reads a flat id and distance plus a nested "city" object, and
 * toJson writes the same shape back. formatLabel and toString turn the record into a label that
 * shows the distance in kilometres.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.content.Context;
import android.os.Parcelable;

import app.support.ModelCreatorFactory;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.ValueRecord;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class Profile extends ParcelableJsonObject {
  public static final Parcelable.Creator<Profile> CREATOR = new ModelCreatorFactory<Profile>().create(Profile.class);
  /**
   * Backing storage: label is the city name, low and high are the latitude and longitude, and
   * average is the distance.
   */
  private final ValueRecord data = new ValueRecord();

  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("id", data.id);
      // A missing distance is written as 0, so after a round trip it shows as a number instead of
      // "?".
      json.put("distance", getDistance() == null ? 0 : getDistance());
      JSONObject city = new JSONObject();
      city.put("name", getName());
      city.put("latitude", getLatitude());
      city.put("longitude", getLongitude());
      json.put("city", city);

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return json;
  }

  @Override
  public void fromJson(JSONObject json) {
    // Fields are set in order and the exception is only printed. A missing "id" leaves everything
    // unset; a missing "city" leaves the name and coordinates at their prior values.
    try {
      data.id = json.getInt("id");
      setDistance(json.optDouble("distance", 0));
      JSONObject cityData = json.getJSONObject("city");
      data.label = cityData.getString("name");
      data.low = cityData.getDouble("latitude");
      data.high = cityData.getDouble("longitude");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String formatLabel(Context context) {
    if (getDistance()!=null) {
      // The distance is divided by 1000 and printed with three decimals, e.g. 2345 gives "Name
      // (2.345 <unit>)", where the unit comes from kilometers_short.
      return String.format(Locale.getDefault(), "%s (%.3f %s)", getName(), getDistance()/1000.0, context.getResources().getString(R.string.kilometers_short));
    } else {
      return String.format("%s (? %s)", getName(), context.getResources().getString(R.string.kilometers_short));
    }
  }

  public Profile() {
    super();
  }

  public Profile(String jsonString) {
    this();
    loadJson(jsonString);
  }

  public Profile(JSONObject jsonObject) {
    this();
    fromJson(jsonObject);
  }

  public String getName() {
    return data.label;
  }

  public Double getDistance() {
    return data.average;
  }

  public Integer getId() {
    // A null id reads as 0.
    return data.id!=null ? data.id : 0;
  }

  public Double getLatitude() {
    return data.low;
  }

  public Double getLongitude() {
    return data.high;
  }

  public void setDistance(Double distance) {
    this.data.average = distance;
  }

  @Override
  public String toString() {
    return formatLabel(App.getAppContext());
  }
}
