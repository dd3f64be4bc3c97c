/*
 * Turns a price into an ordered list of raw audio clip IDs that speak the amount with a currency
 * word when played in sequence, and also supplies the greeting, price and thanks clips. The
 * constructor reads the "currency" preference and fills resIds from raw resources. amountResIds
 * splits the integer part into thousands, hundreds, tens and units and looks each piece up in that
 * table. Subclasses override the clip getters, the table loading and the splitting, and
 * getResPrefix lets one reuse the loading loop with another file prefix.
 */
package app.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import app.sound2.SoundPlayer;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class AmountSpeaker implements SpeechPhrases {
    final Context context;
    final SoundPlayer soundPlayer;
    /**
     * Maps each number from amounts to its raw resource ID; an absent key or a missing resource
     * both yield 0.
     */
    SparseIntArray resIds = new SparseIntArray();
    String currency;
    /**
     * Each number that has its own clip: any value below 1000 is spoken as at most a hundreds
     * clip, a tens clip and a units clip, or as one 11–19 clip.
     */
    int[] amounts = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,30,40,50,60,70,80,90,100,200,300,400,500,600,700,800,900};
    private SharedPreferences prefs;

    public AmountSpeaker(Context context, SoundPlayer soundPlayer) {
        this.context = context;
        this.soundPlayer = soundPlayer;
        prefs = App.getDefaultPreferences();
        // Must be set before loadResources runs, because it returns without loading when currency
        // is null; subclass overrides of loadResources also run from here.
        currency = prefs.getString("currency", "rur");
        loadResources();
    }

    @Override
    public Integer getPrice() {
        if(currency.equals("kzt"))
            return R.raw.price_kzt;

        return R.raw.price;
    }

    @Override
    public Integer getThankYou() {
        if(currency.equals("kzt"))
            return R.raw.thank_kzt;

        return R.raw.thank;
    }

    @Override
    public List<Integer> amountResIds(double am) {

        // Rereading the preference on each call lets a changed currency take effect without
        // building a new speaker.
        reloadCurrency();

        // The cast drops the fraction, so 0.99 yields an empty list.
        Integer amount = (int) am;

        ArrayList<Integer> res = new ArrayList<>();

        if (amount == 0)
            return res;

        // For 1234: units 4, tens1 3, tens2 34, hundreds 2, thousands 1.
        int units = amount % 10;
        int tens1 = amount % 100 / 10;
        int tens2 = amount % 100;
        int hundreds = amount % 1000 / 100;
        int thousands = amount / 1000;

        // The count picks the thousand word: 1 gives one + tysacha, 2–4 give tysachi (2 uses the
        // two clip), 5–19 give tysach; 23000 gives d20, d3, tysachi.
        if(thousands>0){
            if(thousands>19) {
                res.add(getNumberResId(thousands / 10 * 10));
                thousands = thousands % 10;
                // For a round count such as 30 the remainder is 0 and no later branch fires, so
                // the word is added here.
                if(thousands==0)
                    res.add(R.raw.tysach);
            }

            if(thousands>9 && thousands<20) {
                res.add(getNumberResId(thousands));
                res.add(R.raw.tysach);
            }else if(thousands==1){
                res.add(R.raw.one);
                res.add(R.raw.tysacha);

            }else if(thousands>1 && thousands<5){
                if(thousands==2)
                    res.add(R.raw.two);
                else
                    res.add(getNumberResId(thousands));
                res.add(R.raw.tysachi);
            }else if(thousands>0){
                res.add(getNumberResId(thousands));
                res.add(R.raw.tysach);
            }
        }
        if(hundreds>0){
            res.add(getNumberResId(hundreds*100));
        }
        // 45 gives d40 then d5; 10–19 take one clip, so 15 gives d15 and 10 gives d10.
        if(tens1 >= 2){
            res.add(getNumberResId(tens1 * 10));
            if(units>0)
                res.add(getNumberResId(units));
        }else if(tens1 >= 1){
            if(tens2>10 && tens2<20)
                res.add(getNumberResId(tens2));
            else
                res.add(getNumberResId(tens1 * 10));
        }else{
            if(units>0)
                res.add(getNumberResId(units));
        }

        if(currency.equals("tjs")) {
            res.add(R.raw.somoni);
        }else if(currency.equals("rur")){
            // 11–19 take rubley, a units digit of 1 takes rubl, 2–4 take rublya, all others
            // rubley; 21 gives rubl, 23 rublya, 12 rubley.
            boolean twoDigits = tens2>10 && tens2<20;

            if(twoDigits)
                res.add(R.raw.rubley);
            else if(units == 1)
                res.add(R.raw.rubl);
            else if(units > 1 & units < 5)
                res.add(R.raw.rublya);
            else
                res.add(R.raw.rubley);
        }else if(currency.equals("kzt")){
            res.add(R.raw.kzt);
        }else if(currency.equals("amd")){
            boolean twoDigits = tens2>10 && tens2<20;

            if(twoDigits)
                res.add(R.raw.hy_dramov);
            else if(units == 1)
                res.add(R.raw.hy_dram);
            else if(units > 1 & units < 5)
                res.add(R.raw.hy_drama);
            else
                res.add(R.raw.hy_dramov);
        }

        return res;
    }

    void loadResources() {
        if(currency==null)
            return;

        for(Integer digit : amounts) {
            // Builds names such as "d20", or "uk_d20" with the Ukrainian prefix; the trailing %s
            // is always empty.
            String resName = String.format("%sd%d%s", getResPrefix(), digit, "");
            int resId = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
            resIds.put(digit, resId);
        }
    }

    @Override
    public Integer getHello() {
        return R.raw.hello;
    }

    protected String getResPrefix() {
        return "";
    }

    Integer getNumberResId(int number) {
        return resIds.get(number);
    }

    public void reloadCurrency (){
        currency = prefs.getString("currency", "rur");
    }
}
