/*
 * Shows the privacy policy and records whether the user accepts it. The text is rendered from an
 * asset template for the current locale's language on a background thread, with the English
 * template as a fallback, and is then posted to the text view. The checkbox toggles whether the
 * accept button is enabled. Accepting stores "privacyAccepted" and pops the screen; rejecting
 * finishes the activity.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.not_authorized;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.support.LocaleManager;
import app.support.StringUtils;

import java.util.HashMap;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

public class PrivacyFragment extends BaseFragment {

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_privacy, container, false);
        TextView privacyText = rootView.findViewById(R.id.privacyText);
        // Template rendering and HTML parsing run off the main thread; only setText is posted back
        // to the view.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> substitutionMap = new HashMap<>();
                String text = StringUtils.renderTemplate(String.format("assets/templates/documents/privacy-policy.%s", LocaleManager.getCurrentLocale().getLanguage()), substitutionMap);
                // A null result means there is no template for this language, so the English one
                // is used.
                if (text == null)
                    text = StringUtils.renderTemplate("assets/templates/documents/privacy-policy.en", substitutionMap);
                Spanned formattedText = Html.fromHtml(text);
                privacyText.post(new Runnable() {
                    @Override
                    public void run() {
                        privacyText.setText(formattedText);
                    }
                });
            }
        }).start();

        Button nextButtonRejected = rootView.findViewById(R.id.handlePrivacyRejected);

        nextButtonRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().finish();
            }
        });

        Button nextButtonAccepted = rootView.findViewById(R.id.handlePrivacyAccepted);

        nextButtonAccepted.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so the flag is saved before leaving.
                preferences.edit().putBoolean("privacyAccepted", true).commit();
                navController.popBackStack();
            }
        });

        Button nextButtonChecked = rootView.findViewById(R.id.handlePrivacyChecked);

        nextButtonChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same view is looked up here as a CheckBox; CheckBox extends Button, so both
                // lookups are valid.
                CheckBox nextButtonChecked = rootView.findViewById(R.id.handlePrivacyChecked);
                Button nextButtonAccepted = rootView.findViewById(R.id.handlePrivacyAccepted);
                nextButtonAccepted.setEnabled(nextButtonChecked.isChecked());
            }
        });

        return rootView;
    }
}
