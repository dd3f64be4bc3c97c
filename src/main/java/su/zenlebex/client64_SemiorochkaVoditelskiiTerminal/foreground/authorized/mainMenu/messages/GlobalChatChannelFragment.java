/*
 * Shows the global chat channel as a child messages-list fragment, with buttons to write a message
 * or pick a template. Templates are fetched from the service and shown in TemplatesDialogFragment.
 * Because the dialog is shown with this fragment's child manager, it calls back onTemplateSelected
 * here, and the chosen template is sent straight to the global channel. A preference can disable
 * the write button so that only templates can be sent.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.messages;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import chat.MessagesListFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;

public class GlobalChatChannelFragment
	extends BaseFragment
	implements TemplatesDialogFragment.TemplateSelectionListener {

	MessagesListFragment messagesListFragment;
	/**
	 * Global channel handed to the messages list. sendMessage builds its own channel instead of
	 * using this one.
	 */
	ChatChannel chatChannel = ChatChannel.createGlobal();
	View rootView;
	/**
	 * Set in onCreate from preferences. It is true only when chat_templates_only holds the string
	 * "1".
	 */
	boolean templatesOnly = false;

	public void openTemplates() {
		if (!isServiceConnected()) {
			return;
		}

		// Stays null if the remote call fails, and then no dialog is shown.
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
	 * Recipient 1 sets the channel id to driverCode. Any other value keeps the global channel as
	 * created. A RemoteException is dropped, so a failed send gives no feedback here.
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

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String prefTplOnly =
			preferences
				.getString("chat_templates_only", "0");
		// A missing key defaults to "0", so templatesOnly stays false.
		templatesOnly = Objects.equals(prefTplOnly, "1");
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(
			R.layout.fragment_global_chat_channel, container, false);

		Button sendButton = rootView.findViewById(R.id.chatSendButton);
		sendButton.setEnabled(!templatesOnly);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWriteMessage();
			}
		});

		Button selectTemplateButton = rootView.findViewById(R.id.selectTemplate);
		selectTemplateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openTemplates();
			}
		});

		// Reuses the list fragment that the child manager restored after recreation, so a second
		// copy is not added to the container.
		messagesListFragment = (MessagesListFragment) getChildFragmentManager()
			.findFragmentByTag("MessagesListFragment");
		if (messagesListFragment == null) {
			messagesListFragment = MessagesListFragment.newInstance(chatChannel);
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(
				R.id.messagesListFragment,
				messagesListFragment,
				"MessagesListFragment");
			fragmentTransaction.commit();
		}

		return rootView;
	}

	public void openWriteMessage() {
		navigateTo(R.id.action_messagesFragment_to_writeMessageFragment);
	}

	@Override
	public void onTemplateSelected(String template) {
		// Templates chosen on this screen go to the global channel, with recipient 0 and no driver
		// code.
		sendMessage(template, 0, null);
	}
}
