package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.util.SparseArray;
import android.widget.Toast;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ChatCommandHandler;
import app.skat.connection.SkatClient;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import app.location.LocationClient;
import app.sound2.SoundPlayer;
import notification.NotificationManager2;
import org.json.JSONObject;
import server.ServerData;
import settings.TaximeterSettings;
import app.storage.StorageManager;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.BonusAccount;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Profile;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.RegionPolygon;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.User;
import app.support.MessageDatabase;
import app.support.OrderCheckEvents;
import app.rentanex.Rentanex;

public class SkatService extends Service
		implements LocationClient.LocationCallbacks, OrderCheckEvents.OrderCheckListener
{
	public static String serviceTag;
	public boolean autoStartAllowed;
	public SkatClient connection;
	private Geocoder geocoder;
	public SharedPreferences preferences;
	private String storedText;
	public NetworkMonitor networkMonitor;
	public String deviceId;
	protected boolean active;
	private Toast toast;
	public OrderStateController orderSession;
	protected boolean paused;
	protected Integer currentOrderStatus;
	private String lastText;
	private Double storedAmount;
	private JSONObject pendingJson;
	private LocationAddressTask locationTask;
	public EventBus stateBroadcaster;
	private Thread workerThread;
	public NotificationManager2 notificationManager;
	private LocationClient locationClient;
	public Location location;
	private ChatCommandHandler chatHandler;
	private Location lastLocation;
	public com.github.zafarkhaja.semver.c_2 serverVersion;
	private PowerManager.WakeLock wakeLock;
	private int accuracy;
	private Timer gpsTimer;
	private int retryCount;
	public StorageManager storageManager;
	public Rentanex quanetro;
	public SoundPlayer soundPlayer;
	public ServerData serverData;
	public QuanetroNotStartedNotificator notStartedNotifier;
	public TaximeterSettings settings;
	public MessageDatabase messageDatabase;
	public RegionPolygonData regionPolygonData;

	public int state = 1;
	private boolean running = false;

	public final SkatCommandExceptionData<StatusCallback> orderListeners = new SkatCommandExceptionData<>();
	public final SkatCommandExceptionData<SkatLocationCallback> locationListeners = new SkatCommandExceptionData<>();
	public final SkatCommandExceptionData<RegionsCallback> driverUpdates = new SkatCommandExceptionData<>();
	public final SkatCommandExceptionData<RegionCarsCallback> carsListeners = new SkatCommandExceptionData<>();
	public final SkatCommandExceptionData<SkatOrdersCallback> chatListeners = new SkatCommandExceptionData<>();
	public final SkatCommandExceptionData<SkatOrderCallback> orderUpdateListeners = new SkatCommandExceptionData<>();
	public final SkatCommandExceptionData<QuanetroCallback> orderResultListeners = new SkatCommandExceptionData<>();
	public final SkatCommandExceptionData<ArticlesCallback> connectionListeners = new SkatCommandExceptionData<>();
	public final SkatCommandExceptionData<PromisedPaymentsCallback> profileListeners = new SkatCommandExceptionData<>();
	public final SkatCommandExceptionData<ChatCallback> alertUpdates = new SkatCommandExceptionData<>();
	public final SkatCommandExceptionData<SkatFiscalCallback> errorListeners = new SkatCommandExceptionData<>();

	public Handler handler = new Handler();
	public boolean enabledFlag = false;

	protected boolean autoStart = true;
	protected boolean debugMode = false;

	public List<String> messages = new ArrayList<String>();
	private final Map<Integer, PendingOrder> pendingOrders = new HashMap<>();
	public boolean online = false;
	protected int connectAttempts = 0;

	private AtomicBoolean connecting = new AtomicBoolean(false);
	public AtomicBoolean connectRequested = new AtomicBoolean(false);
	private int retryLimit = 5;

	public int lastCode = 0;
	public String lastMessage = "";
	public RemoteCallbackList<SkatCommandCallback> remoteCallbacks = new RemoteCallbackList<>();

	private SkatCommandData connectionLock = new SkatCommandData();

	public boolean adsAvailable = false;
	public int adsCount = 0;
	public boolean updateAvailable = false;
	public int updateCount = 0;
	public SessionState sessionState = null;
	private BonusAccount bonusAccount = null;
	private String balanceText = "0";
	public List<String> notices = new ArrayList<String>();
	public boolean autoReconnect = true;
	public boolean reconnecting = false;

	public Integer lastOrderId = null;

	public long lastSyncTime = 0L;

	public final Map<Integer, TrackedOrder> trackedOrders = new LinkedHashMap<>();
	public Integer regionId = null;
	public Integer targetId = null;
	public int maxItems = 10;
	public Integer mode = 1;

	// Preference keys of the confirmation settings
	private String[] confirmSettingKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};

	public boolean locationReady = false;
	private final List<RegionPolygon> regionPolygons = new ArrayList<>();
	private Date lastUpdate = null;
	private int intervalSeconds = 60;

	private Integer gpsIntervalMs = 30000;

	public User currentUser = null;

	private Map<String, String> settingsMap = new HashMap<>();

	public boolean intentsQueued = false;

	public List<Intent> pendingIntents = new ArrayList<Intent>();

	public int activeProfileIndex = 0;
	public List<Profile> profiles = new ArrayList<Profile>();
	public SparseArray<Profile> profilesById = new SparseArray<Profile>();

	private boolean foregroundStarted = false;

	boolean stopped = false;
}
