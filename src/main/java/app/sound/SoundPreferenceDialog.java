package app.sound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import app.resources.DefaultSounds;
import app.sound2.SoundPlayer;
import app.support.StringUtils;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseDialogFragment;

/**
 * Edits one sound preference. An empty value means disabled, "default" means the built-in sound
 * for the key, and anything else is a ringtone URI string. The value is saved only on OK.
 */
public class SoundPreferenceDialog extends BaseDialogFragment {

    private String prefKey;
    private String dialogTitle;
    private String currentValue;
    private View rootView;
    SharedPreferences preferences;
    private SoundPlayer soundPlayer;

    /**
     * An unset preference reads as "default". Key, title and value go into the arguments so they
     * survive fragment recreation. The preference title must be non-null, because toString is
     * called on it.
     */
    public static SoundPreferenceDialog newInstance(Preference preference) {
        SoundPreferenceDialog dialog = new SoundPreferenceDialog();
        String currentValue  = App.getAppPreferences(preference.getContext()).getString(preference.getKey(), "default");
        final Bundle args = new Bundle();
        args.putString("key", preference.getKey());
        args.putString("title", preference.getTitle().toString());
        args.putString("value", currentValue);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Uses commit, which throws IllegalStateException if the FragmentManager has already saved its
     * state.
     */
    public static void show(FragmentManager fm, Preference preference) {
        final SoundPreferenceDialog theDialog = newInstance(preference);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(theDialog, "SoundPreferenceDialog");
        transaction.commit();
    }

    /**
     * Preferences and the player are created here, before onCreateView calls setValue, which uses
     * the player.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        preferences = App.getAppPreferences(context);
        soundPlayer = new SoundPlayer(context);
    }

    ActivityResultLauncher<Intent> ringtoneLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and before the early return below, because activity-result
        // registration must happen before the fragment is started.
        ringtoneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    // A result without extras is ignored. A null picked URI (the silent choice)
                    // becomes "", which means disabled.
                    if (data != null && data.getExtras() != null) {
                        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (uri != null) {
                            setValue(uri.toString());
                        } else {
                            setValue("");
                        }
                    }
                }
            }
        });

        Bundle args = getArguments();
        // Without arguments or saved state, all three fields stay null.
        if (args == null) {
            if (savedInstanceState == null) {
                return;
            }
            prefKey = savedInstanceState.getString("key", null);
            dialogTitle = savedInstanceState.getString("title", null);
            currentValue = savedInstanceState.getString("value", null);
        } else {
            prefKey = args.getString("key");
            dialogTitle = args.getString("title");
            currentValue = args.getString("value");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sound_preference_dialog, container, false);

        TextView titleTextView = rootView.findViewById(R.id.titleTextView);
        titleTextView.setText(dialogTitle);

        RadioButton disabledRadioButton = rootView.findViewById(R.id.disabledRadioButton);
        RadioButton defaultRadioButton = rootView.findViewById(R.id.defaultRadioButton);
        RadioButton customRadioButton = rootView.findViewById(R.id.customRadioButton);

        // Unchecking the other buttons fires their listeners with false, and they ignore that, so
        // the handlers do not loop.
        disabledRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setValue("");
                    defaultRadioButton.setChecked(false);
                    customRadioButton.setChecked(false);
                }
            }
        });

        defaultRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setValue("default");
                    disabledRadioButton.setChecked(false);
                    customRadioButton.setChecked(false);
                }
            }
        });

        // Choosing custom stores no value. It only shows the pick button and disables OK until a
        // URI is picked.
        customRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    updateButtons(true);
                    disabledRadioButton.setChecked(false);
                    defaultRadioButton.setChecked(false);
                }
            }
        });

        // Кнопка выбора мелодии
        Button customButton = rootView.findViewById(R.id.customButton);
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);//default value
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

                // The picker starts on the current sound. An empty value passes null, which marks
                // silent, and "default" or null passes the system notification URI.
                if (getCurrentValue() != null && !StringUtils.equalsNullSafe(getCurrentValue(),"default")) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, "".equals(getCurrentValue()) ? null : Uri.parse(getCurrentValue()));
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                }

                ringtoneLauncher.launch(intent);
            }
        });

        Button okButton = rootView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only OK persists the value, and Cancel drops it.
                saveValue();
                dismiss(); // Закрыть диалог
            }
        });

        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(); // Закрыть диалог
            }
        });

        // The listeners are already attached, so this call also runs them. It selects the matching
        // button and plays a preview of the current value.
        setValue(currentValue);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Key and title are stored for the no-arguments path in onCreate.
        outState.putString("key", prefKey);
        outState.putString("title", dialogTitle);
        super.onSaveInstanceState(outState);
    }

    private String getCurrentValue() {
        return currentValue;
    }

    /**
     * While custom is selected, OK is disabled here. setValue turns it back on once a URI is set.
     */
    public void updateButtons(boolean isCustomSelected) {
        Button customButton = rootView.findViewById(R.id.customButton);
        customButton.setVisibility(isCustomSelected ? View.VISIBLE : View.GONE);

        Button okButton = rootView.findViewById(R.id.okButton);
        okButton.setEnabled(!isCustomSelected);
    }

    public void setValue(String value) {
        currentValue = value;
        RadioButton disabledRadioButton = rootView.findViewById(R.id.disabledRadioButton);
        RadioButton defaultRadioButton = rootView.findViewById(R.id.defaultRadioButton);
        RadioButton customRadioButton = rootView.findViewById(R.id.customRadioButton);

        disabledRadioButton.setChecked(StringUtils.isEmpty(value));
        defaultRadioButton.setChecked("default".equals(value));
        customRadioButton.setChecked(!StringUtils.isEmpty(value) && !"default".equals(value));
        // When no title is found for the value, the generic custom-sound label is shown instead.
        String customSoundName = RingtoneUtils.getSoundTitle(requireContext(), value, false);
        if (StringUtils.isEmpty(customSoundName)) customSoundName = requireContext().getString(R.string.custom_sound);
        customRadioButton.setText(customSoundName);

        updateButtons(customRadioButton.isChecked());

        Button okButton = rootView.findViewById(R.id.okButton);
        // OK is enabled unless custom is checked without a URI. For a ringtone URI, custom is
        // checked and this line re-enables OK after updateButtons turned it off.
        okButton.setEnabled(!customRadioButton.isChecked() || !StringUtils.isEmpty(value) && !"default".equals(value));

        // Previews the choice. An empty value stops playback, "default" plays the built-in
        // resource for the key, and a URI plays that sound.
        if (StringUtils.isEmpty(value)) {
            soundPlayer.stopPrimary();
        } else if (value.equals("default")){
            Integer iconId = (Integer) DefaultSounds.getDefaultSounds().get(prefKey);
            // A key with no built-in sound has no preview.
            if (iconId != null) {
                soundPlayer.playOneShotResource(iconId);
            }
        } else {
            soundPlayer.playOneShotSound(value);
        }
    }

    private void saveValue() {
        // apply writes in the background, so a read right after this may not see the new value on
        // disk yet.
        preferences.edit().putString(prefKey, currentValue).apply();
    }
}
