package app.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DefaultItemAnimator;

import app.support.AppLog;
import app.support.LinearWeightController;
import app.support.NavOptionsFactory;
import app.support.StringUtils;
import app.quanetro.task.PeriodicTask;

import notification.NotificationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;

/**
 * Shows the in-app notification list and a next-order panel whose countdown drives a pair of green
 * and red weight bars. As a ResultListener it receives notification lists from the event bus.
 */
public class InAppNotificationsFragment extends BaseFragment implements EventReceiver.ResultListener
{
	private RecyclerView notificationsList;
	private View rootView;
	private LinearLayout nextOrderPanel;
	private NotificationAdapter adapter;
	private Order nextOrder;
	private long nextOrderTimeout;
	private long remainingSeconds;
	
	/**
	 * Only removals are handled. Each removed item that still has a laid-out view makes its parent
	 * shrink by that item's height. All other change callbacks are left empty on purpose.
	 */
	private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver()
	{
		@Override
		public void onItemRangeRemoved(int fromPos, int toPos)
		{
			RecyclerView.LayoutManager lm = notificationsList.getLayoutManager();
			if(lm == null)
			{
				return;
			}
			// Positions for which the layout manager returns no view are skipped, so only items
			// still on screen animate.
			for(int i = fromPos; i <= toPos; i++)
			{
				View av = lm.findViewByPosition(i);
				if(av != null)
				{
					// The parent is animated, not the item view, because the item is already
					// leaving the adapter.
					animateHeight((View)av.getParent(), av.getMeasuredHeight());
				}
			}
		}

		@Override
		public void onChanged()
		{
		}

		@Override
		public void onItemRangeChanged(int i, int i1)
		{
		}

		@Override
		public void onItemRangeChanged(int i, int i1, Object p)
		{
		}

		@Override
		public void onItemRangeInserted(int i, int i1)
		{
		}

		@Override
		public void onItemRangeMoved(int i, int i1, int i2)
		{
		}
	};

	/**
	 * A static class holding an explicit fragment reference. Each tick refreshes the countdown
	 * text and bars.
	 */
	public static class NextOrderCountdown extends PeriodicTask
	{
		private final InAppNotificationsFragment fragment;

		public NextOrderCountdown(InAppNotificationsFragment fragment)
		{
			super ( false, 1000 );
			this.fragment = fragment;
		}

		@Override
		public void onTick()
		{
			fragment.updateCountdown();
		}
	}

	private final NextOrderCountdown countdownTimer = new NextOrderCountdown(this);

	/**
	 * The panel is hidden even when there is no order. The ask screen gets mode 2, the order and
	 * the absolute timeout timestamp, not the seconds left.
	 */
	private void openOrderAsk()
	{
		if(nextOrderPanel != null)
		{
			nextOrderPanel.setVisibility(View.GONE);
		}
		if(nextOrder == null)
		{
			return;
		}

		Bundle b = new Bundle();
		b.putInt("mode", 2);
		b.putParcelable("order", nextOrder);
		b.putLong("timeoutTimestamp", nextOrderTimeout);

		navigateWithOptions(R.id.orderAskFragment, b, NavOptionsFactory.defaultOptions());
	}

	/**
	 * The dismiss is sent to SkatService as an "order.dismiss" intent carrying the order id.
	 * nextOrder itself is not cleared here.
	 */
	private void dismissNextOrder()
	{
		if(nextOrderPanel != null)
		{
			nextOrderPanel.setVisibility(View.GONE);
		}
		if(nextOrder == null)
		{
			return;
		}

		Intent i = new Intent(requireContext(), SkatService.class);
		i.setAction("order.dismiss");
		i.putExtra("order.order_id", nextOrder.getId());
		requireContext().startService(i);
	}

	private LinearWeightController greenLineWeight;
	private ObjectAnimator greenLineAnimator;
	private LinearWeightController redLineWeight;
	private ObjectAnimator redLineAnimator;
	
	/**
	 * This is a no-op until onCreateView has set nextOrderPanel. A null order resets the timeout
	 * to 0, which makes updateCountdown stop touching the views.
	 */
	private void updateNextOrderView()
	{
		if(nextOrderPanel == null)
		{
			return;
		}

		if(nextOrder == null)
		{
			nextOrderTimeout = 0;
			nextOrderPanel.setVisibility(View.GONE);
			return;
		}

		nextOrderPanel.setVisibility(View.VISIBLE);

		TextView t = nextOrderPanel.findViewById(R.id.src);
		// Falls back to the coordinates-only label when the source place is missing or its text is
		// empty.
		if(nextOrder.hasFromPlace() && !StringUtils.isEmpty(nextOrder.getFromPlace().toString()))
		{
			t.setText(nextOrder.getFromPlace().toString());
		}
		else
		{
			t.setText(requireContext().getString(R.string.point_has_coordinates_only));
		}

		t = nextOrderPanel.findViewById(R.id.dst);
		if(nextOrder.hasToPlace() && !StringUtils.isEmpty(nextOrder.getToPlace().toString()))
		{
			t.setText(nextOrder.getToPlace().toString());
			t.setVisibility(View.VISIBLE);
		}
		else
		{
			// A missing destination hides the line instead of showing a fallback.
			t.setVisibility(View.GONE);
		}

		updateCountdown();
	}
	
	// Shrinks the view's height by measuredHeight, then restores wrap_content when the animation ends
	public void animateHeight(View v, int measuredHeight)
	{
		// This height is read before the layout height is pinned below.
		final int startMeasHeight = v.getMeasuredHeight();
		AccelerateInterpolator interpolator = new AccelerateInterpolator(2.f);
		// Set initial position of v.
		v.getLayoutParams().height = startMeasHeight;
		v.requestLayout();
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				// The last frame restores WRAP_CONTENT rather than keeping the shrunken height.
				// With factor 2 the curve is t^4: from a start of 300 with measuredHeight 100, at
				// half time the height is 300 - 6 = 294.
				if (interpolatedTime < 1.0)
				{
					v.getLayoutParams().height = startMeasHeight - (int) (measuredHeight * interpolatedTime);
				} 
				else
				{
					v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				// Pass new params
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};
		a.setDuration(500);
		a.setInterpolator(interpolator);
		v.startAnimation(a);
	}
	
	/**
	 * This can run from onCreate before any view exists, so every bar and animator access is
	 * null-checked. Both bars reset to empty green and full red.
	 */
	public void setNextOrder(Order order, long timeoutTimestamp)
	{
		nextOrder = order;
		nextOrderTimeout = timeoutTimestamp;
		// The full span in whole seconds is kept as the bar denominator. For example, a timeout
		// 30,400 ms ahead gives 30.
		remainingSeconds = Math.round ( (timeoutTimestamp - System.currentTimeMillis()) / 1000.0 );

		if(greenLineAnimator != null)
		{
			greenLineAnimator.cancel();
		}
		if(greenLineWeight != null)
		{
			greenLineWeight.setWeight(0);
		}
		if(redLineAnimator != null)
		{
			redLineAnimator.cancel();
		}
		if(redLineWeight != null)
		{
			redLineWeight.setWeight(1);
		}

		updateNextOrderView();
	}
	
	public void setNotifications(List<NotificationItem> notifications)
	{
		// The adapter is created in onAttach, so this needs the fragment to be attached.
		adapter.submitList(notifications);
		updateCountdown();
	}

	@Override
	public void onEventResult(int resultCode, Bundle data)
	{
		// Only resultCode 1 is handled. If either list is missing, the event is ignored.
		synchronized(InAppNotificationsFragment.this)
		{
			// 1: list of in-app notifications
			if(resultCode == 1)
			{
				List<Integer> ids = data.getIntegerArrayList("notificationsIds");
				List<Notification> notifications = data.getParcelableArrayList("notifications");
				if(notifications == null || ids == null)
				{
					return;
				}

				AppLog.logInfo("InAppNotificationsFragment", "EVENT_MESSAGES_LIST: " + notifications.size() + " items");
				List<NotificationItem> list = new ArrayList<>();
				for(int i = 0; i < notifications.size(); i++)
				{
					// Ids are read by the same index as the notifications, so ids needs at least
					// as many entries.
					list.add(new NotificationItem(ids.get(i), notifications.get(i)));
				}
				setNotifications(list);
			}
		}
	}

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);
		// The adapter is created here, before onCreateView, so setAdapter there always has it.
		adapter = new NotificationAdapter(this);
		adapter.registerAdapterDataObserver(adapterObserver);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// On a fresh start there is no next order to restore.
		if(savedInstanceState == null)
		{
			return;
		}
		
		Order order = savedInstanceState.getParcelable("nextOrder");
		long timeout = savedInstanceState.getLong("nextOrderTimeoutTimestamp");
		setNextOrder(order, timeout);
	}

	@SuppressLint("AnimatorKeep")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_in_app_notifications, container, false);
		
		// Vertical scrolling is disabled, so the list does not scroll by itself.
		LinearLayoutManager llm = new LinearLayoutManager(getContext())
		{
			@Override
			public boolean canScrollVertically()
			{
				return false;
			}
		};
		
		notificationsList = rootView.findViewById(R.id.inAppNotificationsList);
		notificationsList.setAdapter(adapter);
		notificationsList.setItemAnimator(new DefaultItemAnimator());
		notificationsList.setLayoutManager(llm);
		notificationsList.setNestedScrollingEnabled(true);

		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openOrderAsk();
			}
		};

		nextOrderPanel = rootView.findViewById(R.id.nextOrder);
		nextOrderPanel.setOnClickListener(listener);

		Button btn = nextOrderPanel.findViewById(R.id.open);
		btn.setOnClickListener(listener);

		btn = nextOrderPanel.findViewById(R.id.dismiss);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissNextOrder();
			}
		});

		LinearLayout ll = nextOrderPanel.findViewById(R.id.greenLine);
		greenLineWeight = new LinearWeightController ( ll );
		// Each animator starts from the current weight. updateCountdown replaces its values on
		// every refresh.
		greenLineAnimator = ObjectAnimator.ofFloat(greenLineWeight, "weight", greenLineWeight.getWeight());
		greenLineAnimator.setInterpolator(new LinearInterpolator());
		greenLineAnimator.setDuration(1000);

		ll = nextOrderPanel.findViewById(R.id.redLine);
		redLineWeight = new LinearWeightController ( ll );
		redLineAnimator = ObjectAnimator.ofFloat(redLineWeight, "weight", redLineWeight.getWeight());
		redLineAnimator.setInterpolator(new LinearInterpolator());
		redLineAnimator.setDuration(1000);

		updateNextOrderView();

		return rootView;
	}

	@Override
	public void onPause()
	{
		countdownTimer.stop();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Counting runs only between onResume and onPause, and each resume subscribes for the
		// notification list again.
		countdownTimer.start(true);

		runOnActivity(new Runnable(){
			@Override
			public void run() {
				// Ask the notification manager for the current notification list
				eventBus.subscribe("NotifyManager", 1, InAppNotificationsFragment.this);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// These two keys are read back in onCreate.
		outState.putParcelable("nextOrder", nextOrder);
		outState.putLong("nextOrderTimeoutTimestamp", nextOrderTimeout);
		super.onSaveInstanceState(outState);
	}
	
	public static InAppNotificationsFragment newInstance()
	{
		return new InAppNotificationsFragment();
	}

	@SuppressLint("ApplySharedPref")
	private void updateCountdown()
	{
		// The update is posted to rootView so it runs on the UI thread, which means onCreateView
		// must have run. A timeout of 0 means no order, so nothing is updated.
		rootView.post(new Runnable(){
			@Override
			public void run()
			{
				if(nextOrderTimeout > 0)
				{
					long countdownSeconds = Math.round ( (nextOrderTimeout - System.currentTimeMillis()) / 1000.0 );
					TextView timerText = nextOrderPanel.findViewById(R.id.timer);
					timerText.setText(String.format(Locale.getDefault(), "%d", countdownSeconds));

					// w is the elapsed fraction. With remainingSeconds 30 and 12 seconds left, w =
					// 18/30 = 0.6, so green animates to 0.6 and red to 0.4.
					float w = (float)(remainingSeconds - countdownSeconds) / (float) remainingSeconds;
					greenLineAnimator.setFloatValues(greenLineWeight.getWeight(), w);
					greenLineAnimator.start();

					redLineAnimator.setFloatValues(redLineWeight.getWeight(), 1 - w);
					redLineAnimator.start();
				}
			}
		});
	}
}
