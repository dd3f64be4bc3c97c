/*
 * A dialog that lists message templates and reports the tapped one to its parent fragment. The
 * list comes through the arguments Bundle built by newInstance, is loaded into an ArrayAdapter in
 * onCreate, and is shown in onCreateView with an empty-state view. A click reads the row's text,
 * passes it to the parent if that parent implements TemplateSelectionListener, and then dismisses
 * the dialog.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseDialogFragment;

public class TemplatesDialogFragment
	extends BaseDialogFragment
	implements AdapterView.OnItemClickListener {

	List<String> templates;
	ArrayAdapter<String> templatesAdapter;

	/**
	 * Passing templates through the arguments lets the dialog rebuild its list when it is
	 * recreated.
	 */
	public static TemplatesDialogFragment
	newInstance(
		ArrayList<String> templates) {

		TemplatesDialogFragment tDlg =
			new TemplatesDialogFragment();

		Bundle args = new Bundle();
		args.putStringArrayList("templates", templates);
		tDlg.setArguments(args);

		return tDlg;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = requireContext();
		templatesAdapter =
			new ArrayAdapter<>(
				context,
				R.layout.item_list_string);

		Bundle args = getArguments();
		// Without arguments the adapter stays empty, so the empty view is shown.
		if (args == null) {
			return;
		}

		templates = args.getStringArrayList("templates");
		templatesAdapter.addAll((ArrayList<String>) templates);
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View dView = inflater.inflate(
			R.layout.fragment_global_chat_templates_dialog,
			container,
			false);

		ListView templatesList = dView.findViewById(R.id.templatesList);
		templatesList.setEmptyView(dView.findViewById(R.id.emptyList));
		templatesList.setOnItemClickListener(this);
		templatesList.setAdapter(templatesAdapter);

		return dView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Treats each item_list_string row as a TextView. The row text is the template itself, so
		// position and id are not used.
		TextView vMessage = ((TextView) view);
		CharSequence text = vMessage.getText();
		notifyTemplateSelected(text.toString());
	}

	public void notifyTemplateSelected(String template) {
		// Only the parent fragment is asked, so the dialog must be shown with that parent's child
		// fragment manager, as both chat screens do. With any other parent, nothing is reported,
		// but the dialog still closes.
		Fragment fragment = getParentFragment();
		if (fragment instanceof TemplateSelectionListener) {
			((TemplateSelectionListener) fragment)
				.onTemplateSelected(template);
		}
		dismiss();
	}

	/**
	 * Implemented by the hosting fragment to receive the text of the chosen template.
	 */
	public interface TemplateSelectionListener {

		void onTemplateSelected(String template);
	}
}
