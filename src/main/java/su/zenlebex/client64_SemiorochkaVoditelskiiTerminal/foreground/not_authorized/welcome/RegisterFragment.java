/*
 * Registration entry screen with two buttons: one goes to the login screen, the other fetches a
 * Firebase push token and opens the driver form with it. On each resume, while the register button
 * still shows the driver form label, a StatusTask asks the driver form server for this device's
 * registration status. The task switches the label when a known status comes back. It holds only
 * weak references to the context and button, so a view destroyed during the request is left
 * untouched.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.not_authorized.welcome;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.firebase.messaging.FirebaseMessaging;

import app.support.AppLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

public class RegisterFragment extends BaseFragment {
    View rootView;
    /**
     * The running status request; starting a new one cancels the previous one unless it is already
     * cancelled.
     */
    AsyncTask<String, Integer, String> tokenTask; 

    /**
     * The label check limits the request to a button still showing the plain driver form text.
     * Once StatusTask has switched the label, later resumes of the same view skip the request. The
     * ID sent is ANDROID_ID.
     */
    private void refreshButtonState() {              
        Button registerButton = rootView.findViewById(R.id.handleRegister);
        if (registerButton != null && registerButton.getText().equals(getString(R.string.driver_form))) {
            String id = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            fetchRegistrationStatus(id);
        }
    }

    private void fetchRegistrationStatus(final String id) {    
        if (tokenTask != null && !tokenTask.isCancelled())
            tokenTask.cancel(true);
             
        Button button = rootView.findViewById(R.id.handleRegister);
        tokenTask = new StatusTask(this.getContext(), button);
        tokenTask.execute(new String[]{id}); 
    }

    /**
     * Fetches the registration status in the background and relabels the button in onPostExecute.
     * An empty string stands for no status.
     */
    private static class StatusTask extends AsyncTask<String, Integer, String> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<Button> buttonRef;

        public StatusTask(Context context, Button button) {
            contextRef = new WeakReference<>(context);
            buttonRef = new WeakReference<>(button);
        }

        @Override
        protected String doInBackground(String... ids)
        {
            // ACTION: Get Object with local context
            Context context = contextRef.get();
            if (context == null) 
                return "";

            try {           
                // An empty ID skips the network call. The empty result then fails JSON parsing and
                // yields the default label.
                if (ids[0].equals("")) return "";
                // The request is the form base URL plus /status?uid= and the ID. Only the first
                // line of the response is read, so the JSON reply has to fit on one line.
                URL url = new URL(context.getString(R.string.branding_new_driver_url) + "/status?uid=" + ids[0]);

                URLConnection conn = url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String jsonStr = in.readLine();
                in.close();
        
                return jsonStr; 
            } catch (Exception e) {
                AppLog.logDebug("RegisterFragment", "Ошибка проверки обновлений");
                AppLog.logError("RegisterFragment", e.toString()+" "+e.getMessage());
                // Any network or read failure is logged and turned into an empty result.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            // ACTION: Get Object with local context
            Context context = contextRef.get();
            if (context == null) return;

            // ACTION: Get button and update content
            Button button = buttonRef.get();
            if (button == null) return;

            try {
               AppLog.logDebug("RegisterFragment", "Результат "+result); 
               // Example: a status of accept, reject or consideration shows the status label,
               // while a status of new shows the plain driver form label. Unparseable input or a
               // missing status key throws and also falls back to the plain label.
               JSONObject json = new JSONObject(result);
               String status = json.getString("status");

               if (status.equals("reject") || status.equals("accept") || status.equals("consideration")) {
                    button.setText(context.getString(R.string.driver_form_status));
                    return;
               }

               button.setText(context.getString(R.string.driver_form));
            } catch (Exception e) {
                AppLog.logError("RegisterFragment", e.toString()+" "+e.getMessage());
                button.setText(context.getString(R.string.driver_form));
                return;                
            }
        }       
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register, container, false);

        // Hide app sign (when small form factor)
        long dip_1 = Math.round(Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, requireContext().getResources().getDisplayMetrics())));
        if (((ImageView)rootView.findViewById(R.id.welcomeLogo)).getDrawable().getIntrinsicHeight() > dip_1)
            ((ImageView)rootView.findViewById(R.id.appLogo)).setVisibility(View.GONE);

        // Button actions
        ((Button)rootView.findViewById(R.id.handleLogin)).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    navController.navigate(R.id.action_registerFragment_to_loginFragment);
                }
            });
        ((Button)rootView.findViewById(R.id.handleRegister)).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    AppLog.logDebug("RegisterFragment", "Button press driver_form settings");

                    try 
                    {
                         // The token arrives asynchronously, and navigation happens only in the
                         // completion listener.
                         FirebaseMessaging.getInstance().getToken()
                                .addOnCompleteListener(task -> {
                                    try {
                                        // getResult throws RuntimeExecutionException when the
                                        // token task failed; that is logged and the driver form is
                                        // not opened.
                                        String token = task.getResult();
                                        AppLog.logDebug("RegisterFragment", "Refreshed push token (handleRegister): "+token);

                                        Bundle bundle = new Bundle();
                                        // A null token still opens the form with an empty bundle,
                                        // and DriverFormFragment then leaves registrationId out of
                                        // the URL.
                                        if (token != null)
                                            bundle.putString("registrationId", token);

                                        navController.navigate(R.id.action_registerFragment_to_driverFormFragment, bundle);
                                    }  catch (RuntimeExecutionException e) {
                                        AppLog.logThrowable("RegisterFragment", e);
                                    } 
                                });
                    } 
                    catch (RuntimeExecutionException e) {}
                }
            });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to this screen, so the label is refreshed after coming back from the
        // driver form.
        refreshButtonState();
    }
}
