/*
 * Speaks amounts with Uzbek clips: an optional thousands count with uz_d1000, one clip per
 * hundreds digit, then tens and units. It ends with a som word when the currency is "uzs". The
 * base constructor calls the loadResources override here, which fills the table from uz_d1 to
 * uz_d900.
 */
package app.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.sound2.SoundPlayer;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class UzbekSpeaker extends AmountSpeaker {
    @Override
    public Integer getPrice() {
        return R.raw.uz_price;
    }

    @Override
    public Integer getHello() {
        return R.raw.uz_hello;
    }

    @Override
    public Integer getThankYou() {
        return R.raw.uz_thank;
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

        if(thousands>0){
            // A count of 1 speaks only uz_d1000; 25000 gives uz_d20, uz_d5, uz_d1000.
            if(thousands>1) {
                if(thousands>19) {
                    res.add(getNumberResId(thousands / 10 * 10));
                    thousands = thousands % 10;
                }
                if(thousands>0)
                    res.add(getNumberResId(thousands));
            }
            res.add(R.raw.uz_d1000);
        }
        if(hundreds>0){
            // 300 is one clip, uz_d300, which is why the table includes the hundreds.
            res.add(getNumberResId(hundreds*100));
        }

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

        if(currency.equals("uzs")) {
            res.add(R.raw.uz_som);
        }

        return res;
    }

    @Override
    void loadResources() {
        if(currency==null)
            return;

        // Holds the same numbers as the base list; the loop below builds names with the uz_d
        // prefix instead of the base format.
        amounts = new int[] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,30,40,50,60,70,80,90,100,200,300,400,500,600,700,800,900};

        for(Integer digit : amounts) {
            String resName = String.format("uz_d%d", digit);
            int resId = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
            resIds.put(digit, resId);
        }
    }

    public UzbekSpeaker(Context context, SoundPlayer soundPlayer) {
        super(context, soundPlayer);
    }
}
