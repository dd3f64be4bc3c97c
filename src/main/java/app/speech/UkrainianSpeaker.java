/*
 * Speaks hryvnia and kopeck amounts with Ukrainian clips, following the base class's pattern.
 * Thousands come first with the fitting form of the thousand word, then hundreds, tens and units,
 * and a hryvnia word when the currency is "uah". A kopeck count and word follow. It keeps the base
 * table loading and changes only the file prefix, so clips are named like uk_d20.
 */
package app.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.sound2.SoundPlayer;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class UkrainianSpeaker extends AmountSpeaker {

    @Override
    public Integer getPrice() {
        return R.raw.notify_extras_add;
    }

    @Override
    public Integer getHello() {
        return R.raw.uk_hello;
    }

    @Override
    public Integer getThankYou() {
        return R.raw.uk_thank;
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
            // th is a working copy, so thousands itself stays unchanged.
            int th = thousands;
            if(thousands>19) {
                res.add(getNumberResId(thousands / 10 * 10));
                th = thousands % 10;
            }

            // 1 takes uk_odna + uk_tysacha, 2–4 take uk_tysachi (2 uses uk_dvi), and 5–19 take
            // uk_tisach; a round count like 30 leaves th at 0, so only uk_tisach follows d30.
            if(th>9 && th<20) {
                res.add(getNumberResId(th));
                res.add(R.raw.uk_tisach);
            }else if(th==1){
                res.add(R.raw.uk_odna);
                res.add(R.raw.uk_tysacha);

            }else if(th>1 && th<5){
                if(th==2)
                    res.add(R.raw.uk_dvi);
                else
                    res.add(getNumberResId(th));
                res.add(R.raw.uk_tysachi);
            }else{
                if(th>0)
                    res.add(getNumberResId(th));
                res.add(R.raw.uk_tisach);
            }
        }
        if(hundreds>0){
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

        // Only a units digit of 1 outside 11–19 selects uk_grivna; every other case adds
        // uk_griven.
        if(currency.equals("uah")) {
            boolean twoDigits = tens2>10 && tens2<20;
            if(twoDigits)
                res.add(R.raw.uk_griven);
            else if(units == 1)
                res.add(R.raw.uk_grivna);
            else if(units < 5 & units > 1)
                res.add(R.raw.uk_griven);
            else
                res.add(R.raw.uk_griven);
        }

        // 5.07 gives round(507.0) - 500 = 7, spoken as d7 and uk_kopeek.
        Integer kopeks = (int) (Math.round(am*100) - amount*100);

        if(kopeks>0) {
            int units2 = kopeks % 10;
            int tens3 = kopeks % 100 / 10;
            int tens4 = kopeks;
            if (tens3 >= 2) {
                res.add(getNumberResId(tens3 * 10));
                if (units2 > 0)
                    res.add(getNumberResId(units2));
            } else if (tens3 >= 1) {
                if (tens4 > 10 && tens4 < 20)
                    res.add(getNumberResId(tens4));
                else
                    res.add(getNumberResId(tens3 * 10));
            } else {
                if (units2 > 0)
                    res.add(getNumberResId(units2));
            }
            // 11–19 take uk_kopeek, a units digit of 1 takes uk_kopeika, 2–4 take uk_kopeiki, and
            // all others uk_kopeek.
            boolean twoDigits = tens4>10 && tens4<20;
            if(twoDigits)
                res.add(R.raw.uk_kopeek);
            else if(units2 == 1)
                res.add(R.raw.uk_kopeika);
            else if((units2 > 1) & (units2 < 5))
                res.add(R.raw.uk_kopeiki);
            else
                res.add(R.raw.uk_kopeek);
        }

        return res;
    }

    public UkrainianSpeaker(Context context, SoundPlayer soundPlayer) {
        super(context, soundPlayer);
    }

    @Override
    protected String getResPrefix() {
        return "uk_";
    }
}
