package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.sound2.CurrencyUtils;
import app.support.AppLog;
import app.support.NavOptionsFactory;
import app.support.StringUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.MainActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.PreOrdersFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.icons.IconButton;

import app.support.PreferenceFlags;

/**
 * Top status bar. Every setter checks its views for null because it can be called before
 * onCreateView.
 */
public class TopStatusPanelFragment extends BaseFragment
{
	Handler mainHandler;

	TextView gpsStatusText;
	ImageView gpsStatusImage;
	TextView balanceText;
	ImageView busyStateImage;
	ImageView systemBusyStateImage;
	LinearLayout preOrdersLayout;
	TextView preOrdersCountText;
	IconButton drawerToggle;
	ImageButton connectionStatusButton;
	private boolean dontSendReserv;
	private long prepaidTimestamp;
	private Timer prepaidTimer;
	TextView prepaidDateText;
	ImageView alertButton;
	
	/**
	 * The button toggles before the SOS is sent. The alert is sent only when the service is
	 * connected, and a RemoteException is dropped.
	 */
	public void onAlertClick()
	{
		toggleAlertButton();
		if(!isServiceConnected())
		{
			return;
		}
		try
		{
			service.sendSosAlert();
		}
		catch(RemoteException ignored){}
	}
	
	/**
	 * Only works inside MainActivity. It does nothing when pre-orders are already showing, so the
	 * screen is not pushed twice.
	 */
	public void openPreOrders()
	{
		if(!(activity instanceof MainActivity))
		{
			return;
		}
		
		if(((MainActivity) activity).getCurrentFragment() instanceof PreOrdersFragment)
		{
			return;
		}
		
		navigateWithOptions(R.id.preOrdersFragment, null, NavOptionsFactory.defaultOptions());
	}
	
	public void showAlertButton()
	{
		if(alertButton == null)
		{
			return;
		}
		
		// An INVISIBLE button becomes GONE here, whereas toggleAlertButton turns it VISIBLE.
		alertButton.setVisibility(alertButton.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	}
	
	public void toggleAlertButton()
	{
		if(alertButton == null)
		{
			return;
		}
		
		alertButton.setVisibility(alertButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	public void setBalance(double balance)
	{
		if(balanceText == null)
		{
			return;
		}
		
		try
		{
			// requireContext throws IllegalStateException when the fragment is detached, and that
			// is swallowed.
			balanceText.setText(CurrencyUtils.formatAmount(requireContext(), balance, false));
		}
		catch(IllegalStateException ignored){}
	}
	
	public void updateBusyIcons(boolean busyState, boolean systemBusyState)
	{
		if(busyStateImage != null)
		{
			try
			{
				// The user busy icon is hidden while the system busy state is on.
				busyStateImage.setVisibility(busyState && !systemBusyState ? View.VISIBLE : View.GONE);
			}
			catch(IllegalStateException ignored){}
		}

		if(systemBusyStateImage != null)
		{
			try
			{
				systemBusyStateImage.setVisibility(systemBusyState ? View.VISIBLE : View.GONE);
			}
			catch(IllegalStateException ignored){}
		}
	}

	public void setConnectionState(int state)
	{
		if(connectionStatusButton == null)
		{
			return;
		}
		
		// Only states 0 to 3 map to icons. Any other value leaves the current icon unchanged.
		switch(state)
		{
			case 2:
				connectionStatusButton.setImageResource(R.drawable.connectok);
				break;
			
			case 1:
				connectionStatusButton.setImageResource(R.drawable.connecting);
				break;
			
			case 0:
				connectionStatusButton.setImageResource(R.drawable.connecterr);
				break;
			
			case 3:
				connectionStatusButton.setImageResource(R.drawable.connectalt);
				break;
		}
	}

	public void setGpsStatus(boolean hasCurrent, int satellitesUsedInFix, int satellitesCount)
	{
		if(gpsStatusImage == null || gpsStatusText == null)
		{
			return;
		}

		if(hasCurrent)
		{
			gpsStatusImage.setImageResource(R.drawable.gpsok);
		}
		else
		{
			gpsStatusImage.setImageResource(R.drawable.gpserr);
		}

		// Shown as used/total, for example "5/9". A count of zero clears the text.
		if(satellitesCount > 0)
		{
			gpsStatusText.setText(String.format(Locale.getDefault(), "%d/%d", satellitesUsedInFix, satellitesCount));
		}
		else
		{
			gpsStatusText.setText("");
		}
	}
	
	public void setPreOrdersCount(int count)
	{
		if(preOrdersLayout == null || preOrdersCountText == null)
		{
			return;
		}
		
		try
		{
			preOrdersCountText.setText(String.format(Locale.getDefault(), "%d", count));
			// The count text is always updated, but the layout stays hidden when "reserv_dontsend"
			// is set or count is 0 or less.
			preOrdersLayout.setVisibility(dontSendReserv || count <= 0 ? View.GONE : View.VISIBLE);
		}
		catch(IllegalStateException ignored){}
	}

	/**
	 * The timestamp is in seconds, compared against currentTimeMillis / 1000. A value of 0 or a
	 * past time hides the label and stops the timer.
	 */
	public void setPrepaidTimestamp(int timestamp)
	{
		prepaidTimestamp = timestamp;
		long now = System.currentTimeMillis() / 1000L;
		AppLog.logDebug("TopStatusPanelFragment", String.format(Locale.US, "Prepaid: %d; now: %d", prepaidTimestamp, now));
		if(prepaidTimestamp == 0 || prepaidTimestamp <= now)
		{
			if(prepaidDateText != null) prepaidDateText.setVisibility(View.GONE);
			stopPrepaidTimer();
			return;
		}

		startPrepaidTimer();
	}

	public void startPrepaidTimer()
	{
		// The first run is immediate (delay 0), then one runs every 60 s. An already running timer
		// just refreshes the text.
		if(prepaidTimer == null)
		{
			prepaidTimer = new Timer();
			prepaidTimer.schedule(new PrepaidTimerTask(this), 0, 60_000);
		}
		else
		{
			updatePrepaidText();
		}
	}

	public void stopPrepaidTimer()
	{
		if(prepaidTimer != null)
		{
			prepaidTimer.cancel();
			prepaidTimer.purge();
			// A cancelled Timer cannot be reused, so let the next start create a new one
			prepaidTimer = null;
		}
	}

	public void updatePrepaidText()
	{
		if(prepaidDateText == null)
		{
			return;
		}

		try
		{
			long now = System.currentTimeMillis() / 1000L;
			// Remains is in seconds. For example, 200,000 s gives 2 days. Under 3600 s the
			// shapecount background is shown.
			int remains = (int) (prepaidTimestamp - now);
			long days = (remains / 3600) / 24;
			String text = StringUtils.formatDuration(remains, true, true, false);
			if(days > 0)
			{
				// getString throws IllegalStateException when detached. The catch below logs it.
				text = String.format(Locale.getDefault(), getString(R.string.prepaid_label), days, text);
			}
			AppLog.logDebug("TopStatusPanelFragment", "Prepaid/postpaid remains " + remains + " sec,  " + text);
			prepaidDateText.setText(text);
			Context ctx = getContext();
			if(remains < 3600 && ctx != null)
			{
				Drawable d = ContextCompat.getDrawable(ctx, R.drawable.shapecount);
				prepaidDateText.setBackground(d);
			}
			else
			{
				prepaidDateText.setBackgroundResource(0);
			}
			prepaidDateText.setVisibility(View.VISIBLE);
		}
		catch(IllegalStateException e)
		{
			AppLog.logWarning("TopStatusPanelFragment", e.toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The Handler is bound to the main looper so the Timer thread can post view updates there.
		mainHandler = new Handler(getContext().getMainLooper());
		dontSendReserv = PreferenceFlags.isEnabled(App.getAppPreferences(requireContext()), "reserv_dontsend");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_top_status_panel, container, false);
		gpsStatusText = v.findViewById(R.id.gpsStatusText);
		gpsStatusImage = v.findViewById(R.id.gpsStatusImage);
		balanceText = v.findViewById(R.id.balanceText);
		busyStateImage = v.findViewById(R.id.busyStateEnabledImage);
		systemBusyStateImage = v.findViewById(R.id.systemBusyStateEnabledImage);
		preOrdersCountText = v.findViewById(R.id.preOrdersCountText);
		prepaidDateText = v.findViewById(R.id.prepaidDateText);

		connectionStatusButton = v.findViewById(R.id.connectionStatusImage);
		connectionStatusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAlertButton();
			}
		});
		
		drawerToggle = v.findViewById(R.id.drawerToggle);
		drawerToggle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleDrawer();
			}
		});
		
		preOrdersLayout = v.findViewById(R.id.preOrdersLayout);
		preOrdersLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openPreOrders();
			}
		});
		
		alertButton = v.findViewById(R.id.alertButton);
		alertButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				onAlertClick();
			}
		});
		
		return v;
	}

	@Override
	public void onPause()
	{
		// The timer stops here, and in this class only setPrepaidTimestamp starts it again.
		stopPrepaidTimer();
		super.onPause();
	}
	
	public static TopStatusPanelFragment newInstance()
	{
		return new TopStatusPanelFragment();
	}

	/**
	 * Runs on the Timer thread and only posts work to mainHandler.
	 */
	class PrepaidTimerTask extends TimerTask
	{
		TopStatusPanelFragment panel;

		public PrepaidTimerTask(TopStatusPanelFragment topPanel)
		{
			super();
			panel = topPanel;
		}

		@Override
		public void run()
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						panel.updatePrepaidText();
					}
					catch(IllegalStateException ex)
					{
						// Cancels only this task, so no further updates are posted. The Timer
						// object is cleared by stopPrepaidTimer.
						PrepaidTimerTask.this.cancel();
					}
				}
			});
		}
	}
}
