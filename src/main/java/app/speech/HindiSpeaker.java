/*
 * Speaks rupee amounts with Hindi clips, where each number from 1 to 99 has its own clip, loaded
 * by the override here. Thousands and hundreds are a count clip followed by a word, and the last
 * two digits are one clip. The rupee word is always appended, whatever the currency.
 */
package app.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.sound2.SoundPlayer;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class HindiSpeaker extends AmountSpeaker {

    @Override
    public Integer getPrice() {
        return R.raw.hi_price;
    }

    @Override
    public Integer getHello() {
        return R.raw.hi_hello;
    }

    @Override
    public Integer getThankYou() {
        return R.raw.hi_happy;
    }

    @Override
    public List<Integer> amountResIds(double am) {

        reloadCurrency();

        Integer amount = (int) am;

        ArrayList<Integer> res = new ArrayList<>();

        if (amount == 0)
            return res;

        int units = amount % 10;
        int tens1 = amount % 100 / 10;
        int tens2 = amount % 100;
        int hundreds = amount % 1000 / 100;
        int thousands = amount / 1000;

        // The whole thousands count is looked up directly, so 1250 gives hi_d1, hi_hadjar, hi_d2,
        // hi_so, hi_d50, hi_ruppey.
        if(thousands>0){
            res.add(getNumberResId(thousands));
            res.add(R.raw.hi_hadjar);
        }
        if(hundreds>0){
            res.add(getNumberResId(hundreds));
            res.add(R.raw.hi_so);
        }
        if(tens2>0){
            res.add(getNumberResId(tens2));
        }

        res.add(R.raw.hi_ruppey);

        return res;
    }

    @Override
    void loadResources() {
        if(currency==null)
            return;

        // Loads hi_d1 through hi_d99, so no tens-and-units splitting is needed.
        for(Integer digit = 1; digit<=99; digit++) {
            String resName = String.format("hi_d%d", digit);
            int resId = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
            resIds.put(digit, resId);
        }
    }

    public HindiSpeaker(Context context, SoundPlayer soundPlayer) {
        super(context, soundPlayer);
    }
}
