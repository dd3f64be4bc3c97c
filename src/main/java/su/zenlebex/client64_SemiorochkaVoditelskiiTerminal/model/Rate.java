/*
 * Describes a fare tariff whose values live in a PriceRecord, loaded from a pipe-separated string,
 * from JSON or from an existing record. Most getters return the rate's own value; when that is
 * null they ask the parent rate (another PriceRecord linked through parent) and finally fall back
 * to a default. A child rate therefore overrides only the values it sets. A non-null fare marks a
 * fixed-price rate, and for it several distance-based getters read as zero or empty. roundFare
 * applies the rate's rounding step, and describeName and toDisplayString build the labels.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.content.Context;
import android.os.Parcelable;

import app.support.AppLog;
import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.records.PriceRecord;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class Rate extends ParcelableJsonObject {
  public static final Parcelable.Creator<Rate> CREATOR = new ModelCreatorFactory<Rate>().create(Rate.class);
  /**
   * JSON keys map onto record fields whose names differ (see toJson), so go by that mapping and
   * not by the field names.
   */
  public PriceRecord rateData = new PriceRecord();

  public Rate(PriceRecord data) {
    super();
    // Keeps the given record itself, so changes made through this Rate show in that record and in
    // any other Rate that wraps it.
    this.rateData = data;
  }

  @Override
  public boolean equals(Object object) {
    // Equality is by id alone, with a null id counted as 0, so two rates without ids are equal.
    return object instanceof Rate && (this.getRateId() == ((Rate)object).getRateId());
  }

  public String toDisplayString(Context context) {
    // The "#<id>" form, e.g. "#0" when no id is set, is kept only when describeName yields empty
    // text.
    String result = String.format("#%s", getRateId());
    if (!StringUtils.isEmpty(getLocalizedName())) {
      result = describeName(context);
    }
    return result;
  }

  private void parseModifiers(String data) {
    // Input is colon-separated start=cost pairs, e.g. "0=10:5=8" adds starts 0 and 5 with costs 10
    // and 8. Both numbers are parsed before either list is touched, so a bad pair is logged and
    // skipped and the two lists stay the same length.
    String[] items = data.split(":");
    for (String modifier: items) {
      try {
        String[] pair = modifier.split("=");
        BigDecimal start = new BigDecimal(pair[0]);
        BigDecimal cost = new BigDecimal(pair[1]);
        getStarts().add(start);
        getCosts().add(cost);
      } catch(Exception ex) {
        AppLog.logDebug("Rate", this.toString() + ": Error while modifications parsing");
      }
    }
    // The count follows the size of the starts list, which includes any entries that were already
    // in it before this call.
    setModifierCount(getStarts().size());
  }

  public void loadFromString(String rateString) {
    // split takes a regex, hence the escaped pipe. Java's split also drops trailing empty fields,
    // so empty fields at the end shorten the array and can make the optional groups below look
    // absent.
    String[] params = rateString.split("\\|");
    rateData.id = Integer.parseInt(params[0]);
    rateData.name = params[1];
    rateData.perHour = new BigDecimal(params[2]);
    rateData.maxTrips = Integer.parseInt(params[3]);
    rateData.discountRate = new BigDecimal(params[4]);
    rateData.deposit = new BigDecimal(params[5]);
    rateData.perKm = new BigDecimal(params[6]);
    rateData.startHour = Integer.parseInt(params[7]);
    rateData.endHour = Integer.parseInt(params[8]);
    // Flags use "1" for true; any other text, "true" included, reads as false.
    rateData.active = params[9].equals("1");
    AppLog.logDebug("Rate", this.toString() + ": private " + rateData.active);
    rateData.weekend = params[10].equals("1");
    rateData.holiday = params[11].equals("1");
    rateData.night = params[12].equals("1");
    rateData.extra = new BigDecimal(params[13]);
    // Each length check guards a group of positions read together, e.g. an 18-field string reads
    // positions 14 to 17 and stops before 18. Groups that are not read leave their fields
    // unchanged.
    if (params.length>14) {
      rateData.toZone = Integer.parseInt(params[14]);
      rateData.dayCode = Integer.parseInt(params[15]);
    }
    if (params.length>16) {
      rateData.level = Integer.parseInt(params[16]);
      rateData.surcharge = new BigDecimal(params[17]);
    }
    if (params.length>18) {
      rateData.perMinute = new BigDecimal(params[18]);
      rateData.fromZone = Integer.parseInt(params[19]);
    }
    if (params.length>20) {
      rateData.minDays = Integer.parseInt(params[20]);
      rateData.maxDays = Integer.parseInt(params[21]);
      rateData.enabled = params[22].equals("1");
    }
    if (params.length>23) {
      rateData.fee = new BigDecimal(params[23]);
      rateData.minTrips = Integer.parseInt(params[24]);
      rateData.priority = Integer.parseInt(params[25]);
      rateData.ordinal = Integer.parseInt(params[26]);
    }
    if (params.length>27) {
      // Position 27 holds the modifier list in the colon/equals form that parseModifiers expects.
      parseModifiers(params[27]);
    }
    if (params.length>28) {
      rateData.minPrice = new BigDecimal(params[28]);
    }
    AppLog.logDebug("Rate", this.toString() + ": loaded");
  }

  public void setId(Integer rateId) {
    this.rateData.id = rateId;
  }

  public int getRegion() {
    return rateData.minDays;
  }

  public int getSwitchTo() {
    return rateData.maxDays;
  }

  public boolean isInRegion() {
    return rateData.enabled;
  }

  public Rate(String rateString) {
    this();
    loadJson(rateString);
  }

  public Rate() {}

  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("id", rateData.id);
      // The parent is nested as a JSON string, not an object. fromJson reads it back through the
      // string constructor, so a whole chain of parents serialises recursively.
      if (hasParent()) {
        json.put("parentRate", getParentRate().toJson().toString());
      }
      json.put("fare", rateData.base);
      json.put("name", rateData.name);
      // Keys do not follow field names: minFare is stored in perKm, farePerKm in perHour, and so
      // on. fromJson uses the same mapping, so the two methods must change together.
      json.put("minFare", rateData.perKm);
      json.put("farePerKm", rateData.perHour);
      json.put("secondFarePerKm", rateData.perMinute);
      json.put("secondFareStart", rateData.fromZone);
      json.put("skipFirstKm", rateData.toZone);
      json.put("timeUnitSize", rateData.priority);
      json.put("timeUnitFare", rateData.fee);
      json.put("freeTime", rateData.minTrips);
      json.put("markupRatio", rateData.maxTrips);
      json.put("stationaryFare", rateData.discountRate);
      json.put("freeStationaryTime", rateData.dayCode);
      json.put("enableAutoStationaryFare", rateData.weekend);
      json.put("freeWaitingTime", rateData.level);
      json.put("waitingRate", rateData.surcharge);
      json.put("changeoverSpeed", rateData.startHour);
      json.put("trafficLightPause", rateData.endHour);
      json.put("roundTo", rateData.extra);
      json.put("roundType", rateData.ordinal);
      json.put("pickUp", rateData.deposit);
      json.put("roundFareRealtime", rateData.holiday);
      json.put("showMinFare", rateData.night);
      json.put("waypointMarkup", rateData.minPrice);
      json.put("markup", rateData.maxPrice);
      json.put("isMarkupInPercent", rateData.flag);
      json.put("loadMarkup", rateData.rate);
      // Region keys are written only for a non-zero switchTo. When they are missing, fromJson
      // falls back to region 0, switchTo 0 and isInRegion true.
      if (rateData.maxDays!=0) {
        json.put("switchTo", rateData.maxDays);
        json.put("region", rateData.minDays);
        json.put("isInRegion", rateData.enabled);
      }
      // Modifiers are written as an array of {start, cost} objects, using hours as the count and
      // the i-th entry of each list.
      if (rateData.hours > 0) {
        JSONArray modifiers = new JSONArray();
        for (int i = 0; i < rateData.hours; i++) {
          JSONObject obj = new JSONObject();
          obj.put("start", rateData.steps.get(i));
          obj.put("cost", rateData.stepsCopy.get(i));
          modifiers.put(obj);
        }
        json.put("modifiers", modifiers);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public void fromJson(JSONObject json) {
    try {
      if (json.has("id")) {
        rateData.id = json.getInt("id");
      }
      // active, which isPrivate reports, is always TRUE for JSON input whatever the JSON holds.
      // The region fields are reset to their defaults before the optional keys below may overwrite
      // them.
      rateData.active = Boolean.TRUE;
      rateData.minDays = 0;
      rateData.maxDays = 0;
      rateData.enabled = true;
      if (json.has("parentRate")) {
        setParentRate(new Rate(json.getString("parentRate")));
      }
      if (json.has("region")) {
        rateData.minDays = json.optInt("region", 0);
      }
      if (json.has("switchTo")) {
        rateData.maxDays = json.optInt("switchTo", 0);
      }
      if (json.has("isInRegion")) {
        rateData.enabled = json.optBoolean("isInRegion");
      }
      if (json.has("name")) {
        rateData.name = json.getString("name");
      }
      if (json.has("fare")) {
        // Decimal values are read as strings and parsed into BigDecimal. A key that is absent
        // leaves its field untouched, which is null on a fresh Rate, and that is what lets the
        // getters inherit the parent's value.
        rateData.base = new BigDecimal(json.getString("fare"));
      }
      if (json.has("farePerKm")) {
        rateData.perHour = new BigDecimal(json.getString("farePerKm"));
      }
      if (json.has("markupRatio")) {
        rateData.maxTrips = json.getInt("markupRatio");
      }
      if (json.has("stationaryFare")) {
        rateData.discountRate = new BigDecimal(json.getString("stationaryFare"));
      }
      if (json.has("pickUp")) {
        rateData.deposit = new BigDecimal(json.getString("pickUp"));
      }
      if (json.has("minFare")) {
        rateData.perKm = new BigDecimal(json.getString("minFare"));
      }
      if (json.has("changeoverSpeed")) {
        rateData.startHour = json.getInt("changeoverSpeed");
      }
      if (json.has("trafficLightPause")) {
        rateData.endHour = json.getInt("trafficLightPause");
      }
      if (json.has("enableAutoStationaryFare")) {
        rateData.weekend = json.getBoolean("enableAutoStationaryFare");
      }
      if (json.has("roundFareRealtime")) {
        rateData.holiday = json.getBoolean("roundFareRealtime");
      }
      if (json.has("showMinFare")) {
        rateData.night = json.getBoolean("showMinFare");
      }
      if (json.has("roundTo")) {
        rateData.extra = new BigDecimal(json.getString("roundTo"));
      }
      if (json.has("skipFirstKm")) {
        rateData.toZone = json.getInt("skipFirstKm");
      }
      if (json.has("freeStationaryTime")) {
        rateData.dayCode = json.getInt("freeStationaryTime");
      }
      if (json.has("freeWaitingTime")) {
        rateData.level = json.getInt("freeWaitingTime");
      }
      if (json.has("waitingRate")) {
        rateData.surcharge = new BigDecimal(json.getString("waitingRate"));
      }
      if (json.has("secondFarePerKm")) {
        rateData.perMinute = new BigDecimal(json.getString("secondFarePerKm"));
      }
      if (json.has("secondFareStart")) {
        rateData.fromZone = json.getInt("secondFareStart");
      }
      if (json.has("timeUnitFare")) {
        rateData.fee = new BigDecimal(json.getString("timeUnitFare"));
      }
      if (json.has("freeTime")) {
        rateData.minTrips = json.getInt("freeTime");
      }
      if (json.has("timeUnitSize")) {
        rateData.priority = json.getInt("timeUnitSize");
      }
      if (json.has("roundType")) {
        rateData.ordinal = json.getInt("roundType");
      }
      if (json.has("waypointMarkup")) {
        rateData.minPrice = new BigDecimal(json.getString("waypointMarkup"));
      }
      if (json.has("markup")) {
        rateData.maxPrice = new BigDecimal(json.getString("markup"));
      }
      if (json.has("isMarkupInPercent")) {
        rateData.flag = json.getBoolean("isMarkupInPercent");
      }
      if (json.has("loadMarkup")) {
        rateData.rate = new BigDecimal(json.getString("loadMarkup"));
      }
      if (json.has("modifiers")) {
        JSONArray modifiers = json.getJSONArray("modifiers");
        for (int i = 0; i < modifiers.length(); i++) {
          JSONObject obj = modifiers.getJSONObject(i);
          // Entries are appended to the existing lists, and hours is set to the array length
          // afterwards.
          rateData.steps.add(new BigDecimal(obj.getString("start")));
          rateData.stepsCopy.add(new BigDecimal(obj.getString("cost")));
        }
        rateData.hours = modifiers.length();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public Rate getParentRate() {
    // Each call wraps the same parent record in a new Rate. The result is not a copy: setters on
    // it change the parent record.
    if (rateData.parent == null) {
      return null;
    }
    return new Rate(rateData.parent);
  }

  public boolean isPrivate() {
    // Three states: this rate's own value wins, a null defers to the parent, and with no parent
    // the answer is false. isRoundFareRealtime and isShowMinFare follow the same rule.
    if (rateData.active == null) {
      if (hasParent()) {
        return getParentRate().isPrivate();
      }
      return false;
    }
    return rateData.active;
  }

  public boolean isRoundFareRealtime() {
    if (rateData.holiday == null) {
      if (hasParent()) {
        return getParentRate().isRoundFareRealtime();
      }
      return false;
    }
    return rateData.holiday;
  }

  public boolean isShowMinFare() {
    if (rateData.night == null) {
      if (hasParent()) {
        return getParentRate().isShowMinFare();
      }
      return false;
    }
    return rateData.night;
  }

  public BigDecimal roundFare(BigDecimal bigDecimal) {
    BigDecimal result = bigDecimal;
    BigDecimal roundBy = getRoundTo();
    // A zero step returns the value unchanged. With step 10, 137 splits into quotient 13 and
    // remainder 7, giving 130. Type 0 then adds the step because 7*2 >= 10, giving 140. Type 1
    // adds it for any positive remainder, so 131 also becomes 140. Any other type keeps 130, which
    // rounds down.
    if (roundBy.compareTo(BigDecimal.ZERO) != 0) {
      BigDecimal[] mod = result.divideAndRemainder(roundBy);
      result = mod[0].multiply(roundBy);
      switch(getRoundType()) {
        case 0:
          // Если с дробной частью больше 1/2 то нужно округлить к большему
          if (mod[1].multiply(BigDecimal.valueOf(2)).compareTo(roundBy) >= 0) {
            result = result.add(roundBy);
          }
          break;

        case 1:
          // Если дробная часть больше 0, то округляем к большему
          if (mod[1].signum() > 0) {
            result = result.add(roundBy);
          }
          break;
      }
    }
    return result;
  }

  public String describeName(Context context) {
    String result = "";
    // A fixed-fare rate shows the localized "fixed" text, followed by the parent's own description
    // in parentheses when a parent exists, e.g. "<fixed> (City)". Any other rate shows its plain
    // name, which may be null.
    if (hasFare()) {
      if (hasParent()) {
        result = String.format("%s (%s)", context.getString(R.string.fixed), getParentRate().describeName(context));
      } else {
        result = context.getString(R.string.fixed);
      }
    } else {
      result = rateData.name;
    }
    return result;
  }


  public Rate copy() {
    // The copy gets its own PriceRecord and the modifier lists are copied into new lists, so edits
    // to the copy's record or lists do not reach this rate. BigDecimal values are shared, since
    // BigDecimal is immutable.
    Rate rate = new Rate();
    rate.rateData.id = this.rateData.id;
    rate.rateData.active = this.rateData.active;
    rate.rateData.name = this.rateData.name;

    rate.rateData.base = this.rateData.base;
    rate.rateData.perKm = this.rateData.perKm;
    rate.rateData.perHour = this.rateData.perHour;
    rate.rateData.perMinute = this.rateData.perMinute;
    rate.rateData.fromZone = this.rateData.fromZone;
    rate.rateData.toZone = this.rateData.toZone;
    rate.rateData.priority = this.rateData.priority;
    rate.rateData.fee = this.rateData.fee;
    rate.rateData.minTrips = this.rateData.minTrips;
    rate.rateData.maxTrips = this.rateData.maxTrips;
    rate.rateData.discountRate = this.rateData.discountRate;
    rate.rateData.dayCode = this.rateData.dayCode;
    rate.rateData.weekend = this.rateData.weekend;
    rate.rateData.level = this.rateData.level;
    rate.rateData.surcharge = this.rateData.surcharge;
    rate.rateData.startHour = this.rateData.startHour;
    rate.rateData.endHour = this.rateData.endHour;
    rate.rateData.extra = this.rateData.extra;
    rate.rateData.ordinal = this.rateData.ordinal;
    rate.rateData.deposit = this.rateData.deposit;
    rate.rateData.holiday = this.rateData.holiday;
    rate.rateData.night = this.rateData.night;

    rate.rateData.steps = new ArrayList<>();
    rate.rateData.steps.addAll(this.rateData.steps);
    rate.rateData.stepsCopy = new ArrayList<>();
    rate.rateData.stepsCopy.addAll(this.rateData.stepsCopy);

    rate.rateData.hours = this.rateData.hours;
    rate.rateData.minDays = this.rateData.minDays;
    rate.rateData.maxDays = this.rateData.maxDays;
    rate.rateData.enabled = this.rateData.enabled;

    rate.rateData.minPrice = this.rateData.minPrice;
    rate.rateData.maxPrice = this.rateData.maxPrice;
    rate.rateData.flag = this.rateData.flag;
    rate.rateData.rate = this.rateData.rate;

    // The parent goes through copy() as well, so the whole parent chain is duplicated rather than
    // shared.
    if (this.rateData.parent != null) {
      Rate parent = new Rate(this.rateData.parent);
      rate.rateData.parent = parent.copy().rateData;
    }


    return rate;


  }

  // Задан ли Id
  public boolean hasId() {
    return rateData.id != null;
  }

  public boolean hasLoadMarkup() {
    // A zero markup counts as none, e.g. 0.00 gives false.
    return rateData.rate != null && rateData.rate.signum() != 0;
  }

  public boolean hasParent() {
    return this.rateData.parent != null;
  }

  public boolean hasFare() {
    // A non-null fare marks a fixed-price rate; several getters below then return zero or empty
    // instead of their stored values.
    return this.rateData.base != null;
  }



  public String getLocalizedName() {
    return describeName(App.getAppContext());
  }

  public BigDecimal getFare() {
    return rateData.base;
  }

  public BigDecimal getMinFare() {
    // For a fixed rate the minimum fare is the fare itself; otherwise the own value, then the
    // parent's, then zero.
    if (hasFare()) {
      return getFare();
    }
    BigDecimal result = rateData.perKm;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getMinFare();
      } else {
        result = BigDecimal.ZERO;
      }
    }
    return result;
  }

  public BigDecimal getFarePerKm() {
    // A fixed rate charges nothing per km; otherwise the lookup goes own value, then parent, then
    // zero. The other getters that check hasFare follow the same pattern.
    if (hasFare()) {
      return BigDecimal.ZERO;
    }
    BigDecimal result = rateData.perHour;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getFarePerKm();
      } else {
        result = BigDecimal.ZERO;
      }
    }
    return result;
  }

  public int getMarkupRatio() {
    if (hasFare()) {
      return 0;
    }
    Integer result = rateData.maxTrips;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getMarkupRatio();
      } else {
        result = 0;
      }
    }
    return result;
  }

  public BigDecimal getStationaryFare() {
    // Unlike the distance-based getters, this value is returned even for fixed rates.
    BigDecimal result = rateData.discountRate;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getStationaryFare();
      } else {
        result = BigDecimal.ZERO;
      }
    }
    return result;
  }

  public BigDecimal getPickUp() {
    if (hasFare()) {
      return BigDecimal.ZERO;
    }
    BigDecimal result = rateData.deposit;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getPickUp();
      } else {
        result = BigDecimal.ZERO;
      }
    }
    return result;
  }

  public BigDecimal getSecondFarePerKm() {
    if (hasFare()) {
      return BigDecimal.ZERO;
    }
    BigDecimal result = rateData.perMinute;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getSecondFarePerKm();
      } else {
        result = BigDecimal.ZERO;
      }
    }
    return result;
  }

  public int getSecondFareStart() {
    Integer result = rateData.fromZone;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getSecondFareStart();
      } else {
        result = 0;
      }
    }
    return result;
  }

  public int getSkipFirstKm() {
    Integer result = rateData.toZone;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getSkipFirstKm();
      } else {
        result = 0;
      }
    }
    return result;
  }

  public int getChangeoverSpeed() {
    Integer result = rateData.startHour;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getChangeoverSpeed();
      } else {
        result = 0;
      }
    }
    return result;
  }

  public int getTrafficLightPause() {
    Integer result = rateData.endHour;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getTrafficLightPause();
      } else {
        result = 0;
      }
    }
    return result;
  }

  public int getRoundType() {
    Integer rnd = rateData.ordinal;
    if (rnd==null) {
      if (hasParent()) {
        rnd = getParentRate().getRoundType();
      } else {
        rnd = 0;
      }
    }
    return  rnd;
  }

  public BigDecimal getRoundTo() {
    BigDecimal rnd = rateData.extra;
    if (rnd==null) {
      if (hasParent()) {
        rnd = getParentRate().getRoundTo();
      } else {
        rnd = BigDecimal.ZERO;
      }
    }
    return  rnd;
  }

  public int getFreeTime() {
    Integer result = rateData.minTrips;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getFreeTime();
      } else {
        result = 0;
      }
    }
    return result;
  }

  public int getFreeWaitingTime() {
    Integer result = rateData.level;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getFreeWaitingTime();
      } else {
        result = 0;
      }
    }
    return result;
  }

  public int getFreeStationaryTime() {
    Integer result = rateData.dayCode;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getFreeStationaryTime();
      } else {
        result = 0;
      }
    }
    return result;
  }

  public int getTimeUnitSize() {
    Integer result = rateData.priority;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getTimeUnitSize();
      } else {
        // Defaults to 1, not 0, when neither this rate nor any parent sets it.
        result = 1;
      }
    }
    return result;
  }

  public BigDecimal getTimeUnitFare() {
    BigDecimal result = rateData.fee;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getTimeUnitFare();
      } else {
        result = BigDecimal.ZERO;
      }
    }
    return result;
  }

  public boolean isEnableAutoStationaryFare() {
    Boolean result = rateData.weekend;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().isEnableAutoStationaryFare();
      } else {
        // Defaults to true when no rate in the chain sets it.
        result = true;
      }
    }
    return result;
  }

  public BigDecimal getWaitingRate() {
    BigDecimal result = rateData.surcharge;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getWaitingRate();
      } else {
        result = BigDecimal.ZERO;
      }
    }
    return result;
  }

  public BigDecimal getWaypointMarkup() {
    BigDecimal result = rateData.minPrice;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getWaypointMarkup();
      } else {
        result = BigDecimal.ZERO;
      }
    }
    return result;
  }


  public int getRateId() {
      // A missing id reads as 0, which equals and toDisplayString rely on.
      return (rateData.id!=null ? rateData.id : 0);

  }

  public void setParentRate(Rate parentRate) {
    // Links by record, so later changes to parentRate's record are seen by this rate.
    this.rateData.parent = parentRate!=null ? parentRate.rateData : null;
  }

  public BigDecimal getLoadMarkup() {
    return rateData.rate;
  }

  public ArrayList<BigDecimal> getCosts() {
    // A fixed rate gets a fresh empty list, so anything added to it is not kept. Otherwise the
    // record's own list is returned and edits go straight into it, which parseModifiers relies on.
    if (hasFare()) {
      return new ArrayList<>();
    }
    ArrayList<BigDecimal> result = rateData.stepsCopy;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getCosts();
      } else {
        result = new ArrayList<>();
      }
    }
    return result;
  }


  public ArrayList<BigDecimal> getStarts() {
    if (hasFare()) {
      return new ArrayList<>();
    }
    ArrayList<BigDecimal> result = rateData.steps;
    if (result==null) {
      if (hasParent()) {
        result = getParentRate().getStarts();
      } else {
        result = new ArrayList<>();
      }
    }
    return result;
  }

  public void setFare(BigDecimal fare) {
    this.rateData.base = fare;
  }

  public int getModifierCount() {
    if (hasFare()) {
      return 0;
    }
    // Whether to inherit is decided by the starts list being null, but the count itself comes from
    // hours, which parseModifiers and fromJson set from the lists.
    if (rateData.steps==null) {
      if (hasParent()) {
        return getParentRate().getModifierCount();
      } else {
        return 0;
      }
    }
    return rateData.hours;
  }

  public void setModifierCount(int value) {
    rateData.hours = value;
  }

  @Override
  public String toString() {
    // Needs the application context from App.
    return toDisplayString(App.getAppContext());
  }
}
