/*
 * Lets the driver compose a chat message to the operators or to one driver identified by a code,
 * then sends it and goes back. The message text and driver code are read from the EditTexts
 * whenever they are needed. The recipient choice lives in the recipient field, which the radio
 * buttons and focus on the driver code box update. All three values are saved in
 * onSaveInstanceState and restored in onCreate, so onCreateView can refill the form. Templates
 * open in TemplatesDialogFragment, and a chosen template replaces the message text rather than
 * being sent.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.messages;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.Nullable;

import app.support.StringUtils;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;

public class GlobalChatWriteFragment
	extends BaseFragment
	implements TemplatesDialogFragment.TemplateSelectionListener {

	View.OnClickListener recipientClickListener;
	View.OnFocusChangeListener driverCodeFocusListener;

	/**
	 * These fields only carry form values across a save and restore. While the view is alive, the
	 * EditTexts hold the current values.
	 */
	String driverCode;
	String message;
	// 0 - operators, 1 - driver
	int recipient = 0;

	public void clearMessageText() {
		setMessageText("");
	}

	/**
	 * Looks the EditText up through the activity, so the fragment must be attached, since
	 * requireActivity throws otherwise.
	 */
	public String getDriverCode() {
		EditText vDriverCode =
			requireActivity().findViewById(R.id.driverCodeText);
		return vDriverCode.getText().toString();
	}

	public String getMessageText() {
		return ((EditText) requireActivity()
			.findViewById(R.id.messageText))
			.getText()
			.toString();
	}

	public void openTemplates() {
		if (!isServiceConnected()) {
			return;
		}

		List<String> templates = null;
		try {
			templates = service.getMessageTemplates();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
		if (templates == null) {
			return;
		}

		TemplatesDialogFragment templatesDialogFragment =
			TemplatesDialogFragment
				.newInstance(((ArrayList<String>) templates));
		templatesDialogFragment
			.show(getChildFragmentManager(), "templates");
	}

	/**
	 * Sends the current form, empties the message box and pops the back stack. Nothing happens
	 * while the service is disconnected. The driver code is passed even when the recipient is 0,
	 * and sendMessage then does not use it.
	 */
	public void sendCurrentMessage() {
		if (!isServiceConnected()) {
			return;
		}

		int recipient = getRecipient();
		String driverCode = getDriverCode();

		sendMessage(getMessageText(), recipient, driverCode);

		clearMessageText();

		navController.popBackStack();
	}

	/**
	 * Recipient 1 sets the channel id to driverCode, while 0 keeps the global channel. A
	 * RemoteException is dropped, and sendCurrentMessage still clears the form and leaves.
	 */
	public void sendMessage(String messageText, int recipient, String driverCode) {
		if (service == null) {
			return;
		}
		ChatChannel chatChannel = ChatChannel.createGlobal();
		if (recipient == 1) {
			chatChannel.setId(driverCode);
		}
		ChatMessage chatMessage = new ChatMessage(chatChannel, messageText);
		try {
			service.sendChatMessage(chatChannel, chatMessage, false);
		}
		catch (RemoteException ignored) {
		}
	}

	public void setMessageText(String text) {
		((EditText) requireActivity()
			.findViewById(R.id.messageText))
			.setText(text);
	}

	/**
	 * Sets the two radio buttons from the recipient field, finding them under sourceView. Values
	 * other than 0 and 1 leave both buttons untouched.
	 */
	public void updateRecipientSelection(View sourceView) {
		RadioButton recipientOperators =
			sourceView.findViewById(R.id.recipientOperators);
		RadioButton recipientDriver =
			sourceView.findViewById(R.id.recipientDriver);

		switch (recipient) {
			case 0:
				recipientOperators.setChecked(true);
				recipientDriver.setChecked(false);
				break;

			case 1:
				recipientDriver.setChecked(true);
				recipientOperators.setChecked(false);
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Focus on the driver code box switches the recipient to the driver and re-checks the
		// radio buttons. Losing focus changes nothing.
		driverCodeFocusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					return;
				}

				setRecipient(1);

				updateRecipientSelection(requireView());
			}
		};

		// Maps the clicked radio button's id to recipient 0 or 1. Ids of other views leave the
		// field unchanged.
		recipientClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = ((RadioButton) v)
					.getId();

				if (id == R.id.recipientOperators) {
					setRecipient(0);
				}
				else if (id == R.id.recipientDriver) {
					setRecipient(1);
				}
			}
		};

		// On a fresh start, recipient stays 0 and the form values stay null.
		if (savedInstanceState == null) {
			return;
		}

		recipient = savedInstanceState.getInt("recipient");
		message = savedInstanceState.getString("message");
		driverCode = savedInstanceState.getString("driverCode");
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View dView =
			inflater.inflate(
				R.layout.fragment_write_message,
				container,
				false
			);

		// Restored values are written only when non-empty. Otherwise the layout's own text stays.
		if (!StringUtils.isEmpty(driverCode)) {
			((EditText) dView
				.findViewById(R.id.driverCodeText))
				.setText(driverCode);
		}

		if (!StringUtils.isEmpty(message)) {
			((EditText) dView
				.findViewById(R.id.messageText))
				.setText(message);
		}

		// Applies the restored or default recipient to the newly inflated buttons.
		updateRecipientSelection(dView);

		((RadioButton) dView.findViewById(R.id.recipientOperators))
			.setOnClickListener(recipientClickListener);
		((RadioButton) dView.findViewById(R.id.recipientDriver))
			.setOnClickListener(recipientClickListener);
		((EditText) dView.findViewById(R.id.driverCodeText))
			.setOnFocusChangeListener(driverCodeFocusListener);

		((Button) dView.findViewById(R.id.send))
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendCurrentMessage();
				}
			});

		((Button) dView.findViewById(R.id.selectTemplate))
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openTemplates();
				}
			});

		return dView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Reads the live fields before writing the Bundle. If a view lookup returns null, the
		// value from the last save or restore is written instead.
		Activity activity = requireActivity();

		EditText vDriverCode = activity.findViewById(R.id.driverCodeText);
		if (vDriverCode != null) {
			driverCode = vDriverCode
				.getText()
				.toString();
		}

		EditText vMessage = activity.findViewById(R.id.messageText);
		if (vMessage != null) {
			message = vMessage
				.getText()
				.toString();
		}

		savedInstanceState.putString("driverCode", driverCode);
		savedInstanceState.putString("message", message);
		savedInstanceState.putInt("recipient", recipient);
		super.onSaveInstanceState(savedInstanceState);
	}

	public int getRecipient() {
		return recipient;
	}

	public void setRecipient(int recipient) {
		this.recipient = recipient;
	}

	@Override
	public void onTemplateSelected(String template) {
		// A template only fills the message box here, and the driver still presses send.
		setMessageText(template);
	}
}
