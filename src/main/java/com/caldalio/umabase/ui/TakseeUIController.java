/*
 * Runs the app's screen navigation and gives the UI one access point to a bound ControllerService.
 * Each screen is an int state. changeState checks the target with validateTransition, which can
 * redirect to login, phone validation, a booking's details or home, then builds the matching Scene
 * and swaps it in through _changeScene. Two parallel stacks hold the states left behind and their
 * extras maps; backToPrevState, _processNewStateInStack and _pushCurrentState keep the two stacks
 * the same size and drop repeated states. At startup the service is bound, the controller waits
 * for STATUS_WORKING, and onAppReady picks the first scene, honouring booking or tracking ids from
 * the launch intent. Most service callbacks are posted to the UI thread and reach the current
 * scene under lock, and most wrapper methods answer null, false or nothing while no service is
 * connected.
 */
package com.caldalio.umabase.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalio.umabase.R;
import com.caldalio.umabase.customization.AppCustomization;
import com.caldalio.umabase.customization.ui.UICustomization;
import com.caldalio.umabase.geo.ETACallback;
import com.caldalio.umabase.geo.GeoCoderResult;
import com.caldalio.umabase.geo.GeoCoderResultEntry;
import com.caldalio.umabase.managers.service.GeoCoderManager;
import com.caldalio.umabase.managers.service.IntercomManager;
import com.caldalio.umabase.managers.ui.SoundManager;
import com.caldalio.umabase.managers.ui.UIConfigManager;
import com.caldalio.umabase.model.booking.AbstractBooking;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.model.msg.PendingToReadTextMessage;
import com.caldalio.umabase.model.parking.ParkingBooking;
import com.caldalio.umabase.model.user.BookingBreak;
import com.caldalio.umabase.model.user.CreditCard;
import com.caldalio.umabase.model.user.FavAddress;
import com.caldalio.umabase.model.user.PaymentProfile;
import com.caldalio.umabase.model.user.ProfilePaymentMethod;
import com.caldalio.umabase.model.user.User;
import com.caldalio.umabase.model.util.AppAvailableVersions;
import com.caldalio.umabase.model.util.BookingBreakSearchableValue;
import com.caldalio.umabase.servicecallbacks.carbookings.BookingCancellationProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.BookingProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.EditBookingCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.FetchBookingsCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.PreBookingProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.PreCancelBookingRequestCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.RequestCallFromDriverCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.ShareBookingTextRequestCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.SharedCompatibleBookingsCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.SyncBookingsProcessCallback;
import com.caldalio.umabase.servicecallbacks.carbookings.TrackingTaxiCallback;
import com.caldalio.umabase.servicecallbacks.parking.FetchParkingBookingsCallback;
import com.caldalio.umabase.servicecallbacks.parking.ParkingBookingCancellationProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.AddCardProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.AddFavAddressProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.ChangeUserPasswordProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.EditPaymentProfileCallback;
import com.caldalio.umabase.servicecallbacks.user.LinkAuthorizationProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.LoginProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.RecoverPasswordProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.RemoveCardProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.RemoveFavAddressProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.RequestSendValidationCodeProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.ResendAuthCodeProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.SignUpProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.UpdateUserDataProcessCallback;
import com.caldalio.umabase.servicecallbacks.user.ValidateUserProcessCallback;
import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.services.ControllerServiceListener;
import com.caldalio.umabase.ui.navmenu.ActiveBookingNavMenuAction;
import com.caldalio.umabase.ui.navmenu.ActiveParkingBookingNavMenuAction;
import com.caldalio.umabase.ui.navmenu.BookingsPlaceholderNavMenuAction;
import com.caldalio.umabase.ui.navmenu.NavMenuRunnable;
import com.caldalio.umabase.ui.navmenu.NavMenuSeparator;
import com.caldalio.umabase.ui.navmenu.NavigationMenuAction;
import com.caldalio.umabase.ui.navmenu.NewBookingNavMenuAction;
import com.caldalio.umabase.ui.navmenu.NewCabBookingNavMenuAction;
import com.caldalio.umabase.ui.navmenu.NewParkingBookingNavMenuAction;
import com.caldalio.umabase.ui.scenes.BasicBookingMapScene;
import com.caldalio.umabase.ui.scenes.FavAddressesScene2;
import com.caldalio.umabase.ui.scenes.IBackCapableScene;
import com.caldalio.umabase.ui.scenes.IBookingPaymentMethodUpdateListenerScene;
import com.caldalio.umabase.ui.scenes.IBookingUpdateListenerScene;
import com.caldalio.umabase.ui.scenes.ILocationScene;
import com.caldalio.umabase.ui.scenes.INavigateUpCapableScene;
import com.caldalio.umabase.ui.scenes.NewParkingBookingWebScene;
import com.caldalio.umabase.ui.scenes.Scene;
import com.caldalio.umabase.ui.scenes.SignUp2Scene;
import com.caldalio.umabase.ui.scenes.StdAddCardScene;
import com.caldalio.umabase.ui.scenes.StdAddPaymentMethodScene2;
import com.caldalio.umabase.ui.scenes.StdBookingListScene;
import com.caldalio.umabase.ui.scenes.StdChangePassScene2;
import com.caldalio.umabase.ui.scenes.StdEditBookingScene;
import com.caldalio.umabase.ui.scenes.StdEditPaymentProfileScene;
import com.caldalio.umabase.ui.scenes.StdEditPreBookingsScene;
import com.caldalio.umabase.ui.scenes.StdHistoricBookingsScene;
import com.caldalio.umabase.ui.scenes.StdParkingBookingDetailsScene;
import com.caldalio.umabase.ui.scenes.StdPaymentMethodsScene;
import com.caldalio.umabase.ui.scenes.StdPaymentProfilesScene;
import com.caldalio.umabase.ui.scenes.StdSettingsScene2;
import com.caldalio.umabase.ui.scenes.TaxiTrackingScene;
import com.caldalio.umabase.ui.scenes.WebScene;
import com.caldalio.umabase.ui.util.AddressSelectionListener;
import com.caldalio.umabase.ui.util.DialogRunnable;
import com.caldalio.umabase.ui.util.DialogUtils;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ComparationUtils;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.NetUtils;
import com.caldalio.umabase.util.RemoteFilesCache;
import com.caldalio.umabase.util.ValidationUtils;
import com.caldalio.umabase.util.comparators.AbstractBookingDateComparator;
import com.caldalio.umabase.util.net.NameValuePair;
import com.caldalio.umabase.util.net.URLEncodedUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Acts as the ServiceConnection for its own bindService calls, and becomes the service's listener
 * once onServiceConnected registers it.
 */
public class TakseeUIController extends UIController implements ServiceConnection, ControllerServiceListener {

	//Activities
	public static final int REQUEST_GOOGLEPLAYSERVICES_ERRORDIALOG = 3;
	/**
	 * Request code passed to startVoiceRecognitionActivity and matched again in onActivityResult;
	 * results under any other request code are ignored.
	 */
	private static final int REQUEST_VOICE_INPUT = 2;

	//Estados
	public static final int STATE_INITIALIZING = 0;
	/**
	 * Screen states read by changeState. They are stored on stateStack and compared with parent
	 * scene ids, so each value must stay distinct. STATE_INITIALIZING being 0 matters: changeState
	 * follows a validation alternative only when it is greater than 0, and getPrevStateId uses -1
	 * for an empty stack.
	 */
	public static final int STATE_HOME = 1;
	public static final int STATE_LOGIN = 2;
	public static final int STATE_SIGNUP_1 = 3;
	public static final int STATE_SIGNUP_2 = 4;
	public static final int STATE_SIGNUP_CODE = 5;
	public static final int STATE_USERPROFILE = 6;
	public static final int STATE_BASIC_BOOKINGMAP = 7;
	public static final int STATE_BOOKINGCONFIRMATION = 8;
	public static final int STATE_STD_PAYMENTMETHODS = 9;
	public static final int STATE_STD_ADDAUTHORIZATION = 10;
	public static final int STATE_STD_ADDRESSSELECTOR = 11;
	public static final int STATE_STD_BOOKINGLIST = 12;
	public static final int STATE_STD_BOOKINGDETAILS = 13;
	public static final int STATE_STD_HELP = 14;
	/**
	 * Private: only gotoStaticWebScene reaches it, passing the URL under PARAM_WEB_URL, and
	 * changeState tracks no usage scene for it.
	 */
	private static final int STATE_WEB = 16;
	public static final int STATE_STD_BOOKING_BREAKS = 17;
	public static final int STATE_TAXITRACKING = 18;
	public static final int STATE_STD_ADDCARD = 19;
	public static final int STATE_STD_SETTINGS = 20;
	public static final int STATE_STD_CHANGEPASS = 21;
	public static final int STATE_STD_ADDPAYMENTMETHOD = 22;
	public static final int STATE_STD_FAV_ADDRESSES = 23;
	public static final int STATE_STD_HISTORICBOOKINGLIST = 24;
	public static final int STATE_EDIT_PRE_BOOKING = 25;
	/**
	 * Has no scene of its own. changeState turns it into STATE_STD_BOOKINGDETAILS for
	 * getNextBooking(), and _shouldTryToPushStateInStack keeps it off the stack.
	 */
	public static final int STATE_NEXT_BOOKING_DETAILS = 26;
	public static final int STATE_STD_PAYMENTPROFILES = 27;
	public static final int STATE_STD_EDITPAYMENTPROFILE = 28;
	public static final int STATE_STD_EDITBOOKING = 29;
	public static final int STATE_STD_PARKINGBOOKINGDETAILS = 30;
	public static final int STATE_STD_NEWPARKINGBOOKINGWEB = 31;

	//Claves para identificar las escenas
	private static final String SCENETAG_HOME = "a-Home";
	/**
	 * Names reported through trackUsageScene when changeState builds the matching scene, or when
	 * openWeb_Feedback and openWeb_FAQ open their pages.
	 */
	private static final String SCENETAG_LOGIN = "a-Login";
	private static final String SCENETAG_SIGNUP1 = "a-SignUp - Step 1";
	private static final String SCENETAG_SIGNUP2 = "a-SignUp - Step 2";
	private static final String SCENETAG_SIGNUP_CODE = "a-SignUp - Step 3";
	private static final String SCENETAG_USERPROFILE = "a-UserAccount";
	private static final String SCENETAG_BOOKINGMAP = "a-Booking - Step 1";
	private static final String SCENETAG_BOOKINGCONFIRM = "a-Booking - Step 2";
	public static final String SCENETAG_PM_SELECTION = "a-PaymentMethodSelection";
	public static final String SCENETAG_ADDAUTHORIZATION = "a-AddAuthorization";
	public static final String SCENETAG_ADDRESS_SELECTION = "a-AddressSelection";
	public static final String SCENETAG_BOOKINGLIST = "a-Booking - List";
	public static final String SCENETAG_BOOKINGDETAILS = "a-BookingDetail";
	public static final String SCENETAG_HISTORICBOOKINGLIST = "a-rideHistory";
	public static final String SCENETAG_HELP = "a-Help";
	public static final String SCENETAG_FEEDBACK = "a-Feedback";
	public static final String SCENETAG_FAQ = "a-FAQ";
	public static final String SCENETAG_BOOKINGBREAKS = "a-BookingBreaks";
	public static final String SCENETAG_BOOKINGTIME_SELECTION = "a-PickupTimeSelection";
	public static final String SCENETAG_COUNTRY_SELECTION = "a-CountrySelection";
	public static final String SCENETAG_TAXITRACKING = "a-TaxiTracking";
	public static final String SCENETAG_ADDCARD = "a-AddCard";
	public static final String SCENETAG_SETTINGS = "a-Settings";
	public static final String SCENETAG_CHANGE_USER_PASS = "a-ChangePass";
	public static final String SCENETAG_ADDPM = "a-AddPaymentMethod";
	public static final String SCENETAG_FAV_ADDRESSES = "a-FavAddresses";
	public static final String SCENETAG_EDIT_PRE_BOOKING = "a-editPreBooking";
	public static final String SCENETAG_PP_SELECTION = "a-PaymentProfileSelection";
	public static final String SCENETAG_EDIT_PAYMENT_PROFILE = "a-EditPaymentProfile";
	public static final String SCENETAG_EDIT_BOOKING = "a-EditBooking";
	public static final String SCENETAG_PARKINGBOOKINGDETAILS = "a-ParkingBookingDetails";
	public static final String SCENETAG_NEWPARKINGBOOKINGWEB = "a-NewParkingBooking-web";

	//UsageEvent tags
	public static final String USAGEEVENTTAG_PHONEPREFIX_SELECTED = "Prefix selected";
	/**
	 * Event names and parameter keys for the trackUsageEvent overloads;
	 * trackUsageValidationErrorEvent pairs USAGEEVENTTAG_VALIDATION_FAILED with
	 * USAGEEVENTPARAM_VALIDATION_FAILED_PATTERN.
	 */
	public static final String USAGEEVENTPARAM_PHONEPREFIX_SELECTED = "Prefix";
	public static final String USAGEEVENTTAG_VIEW_WALKTHROUGH = "a-Walkthrough - Screen";
	public static final String USAGEEVENTPARAM_VIEW_WALKTHROUGH_PAGE = "Page";
	public static final String USAGEEVENTTAG_ADDRESSSELECTION = "AddressSelection";
	public static final String USAGEEVENTPARAM_ADDRESSSELECTION_POSITION = "position";
	public static final String USAGEEVENTPARAM_ADDRESSSELECTION_SECTION = "section";
	public static final String USAGEEVENTPARAM_ADDRESSSELECTION_ACTION = "action";
	public static final String USAGEEVENTTAG_ADDRESSSELECTION2 = "AddressSelectionV2";
	public static final String USAGEEVENTTAG_BOOKINGLIST_ACTION = "a-Booking list action";
	public static final String USAGEEVENTTAG_BOOKINGDETAIL_ACTION = "a-BookingDetail";
	public static final String USAGEEVENTTAG_PM_SELECTED = "Payment method selected";
	public static final String USAGEEVENTTAG_PICKUP_TIME_SHORTCUT = "Pickuptime shortcut";
	public static final String USAGEEVENTPARAM_PICKUP_TIME_SHORTCUT_TYPE = "type";
	public static final String USAGEEVENTPARAM_PM_SELECTED = "Payment method";
	public static final String USAGEEVENTTAG_VALIDATION_FAILED = "Validation failed";
	public static final String USAGEEVENTPARAM_VALIDATION_FAILED_PATTERN = "Pattern";

	public static final String USAGEEVENTPARAM_BOOKING_ACTION = "action";
	public static final String USAGEEVENTPARAMVALUE_BOOKING_ACTION_CANCEL = "cancel";
	public static final String USAGEEVENTPARAMVALUE_BOOKING_ACTION_DELETE = "delete";
	public static final String USAGEEVENTPARAMVALUE_BOOKING_ACTION_REPEAT = "repeat";
	public static final String USAGEEVENTPARAMVALUE_BOOKING_ACTION_REQUESTCALLFROMDRIVER = "requestCallFromDriver";

	public static final String USAGEEVENTTAG_DUPLICATEBOOKING_CANCEL = "[CANCEL] PotentialBookingDuplicate";
	public static final String USAGEEVENTTAG_DUPLICATEBOOKING_CONFIRM = "[CREATENEW] PotentialBookingDuplicate";

	public static final String USAGEEVENTPARAMVALUE_PICKUP_TIME_SHORTCUT_TYPE_ASAP = "ASAP";
	public static final String USAGEEVENTPARAMVALUE_PICKUP_TIME_SHORTCUT_TYPE_30M = "30min";
	public static final String USAGEEVENTPARAMVALUE_PICKUP_TIME_SHORTCUT_TYPE_60M = "60min";
	public static final String USAGEEVENTTAG_FAVADDRESS_ADD = "Favorite address - update";
	public static final String USAGEEVENTTAG_FAVADDRESS_UPDATE = "Favorite address - update";
	public static final String USAGEEVENTTAG_FAVADDRESS_DELETE = "Favorite address - update";

	//Parámetros
	private static final String PARAM_WEB_URL = "url";
	/**
	 * Keys of the extras maps built by the goto methods and read back in changeState.
	 * PARAM_BOOKINGDETAILS_BOOKING is shared by booking details, taxi tracking, booking edit and
	 * parking details, so the type of its value depends on the state. changeState casts the values
	 * without checking, so a value of the wrong type under a key throws ClassCastException there.
	 */
	private static final String PARAM_ADDRESSSELECTOR_TITLE = "title";
	private static final String PARAM_ADDRESSSELECTOR_SEARCHADDRESS = "searchAdd";
	private static final String PARAM_ADDRESSSELECTOR_REF_LOCATION = "refloc";
	private static final String PARAM_ADDRESSSELECTOR_ADDRESSSELLISTENER = "aslistener";
	private static final String PARAM_ADDRESSSELECTOR_ISDEST = "isDest";
	private static final String PARAM_ADDRESSSELECTOR_IDPAYMENTACCOUNT = "idPayAcc";
	private static final String PARAM_BOOKINGDETAILS_BOOKING = "b";
	private static final String PARAM_LOGIN_PARENTSCENEID = "parentScId";
	private static final String PARAM_PM_SELECTIONLISTENER = "pmlst";
	private static final String PARAM_PP_SELECTIONLISTENER = "pplst";
	private static final String PARAM_PP_PROFILE = "pprof";
	private static final String PARAM_PP_SELECTIONFILTER = "ppfltr";

	//Tipos de mensajes
	public final static int MSGTYPE_INFO_NEUTRAL = 0;
	/**
	 * Message kinds passed to makeCustomToast through showToast, and to showAlert, where they pick
	 * the dialog icon.
	 */
	public final static int MSGTYPE_INFO_OK = 1;
	public final static int MSGTYPE_WARNING = 2;
	public final static int MSGTYPE_ERROR = 3;

	//CONTROLADORES
	private static volatile ControllerService service;
	/**
	 * Created and initialised in asyncInit; shouldGoToUserPhoneValidationScene asks it whether the
	 * validation-code scene is the one in use.
	 */
	private UIConfigManager uiConfigManager;
	private SoundManager soundManager;

	//ESTADO ACTUAL UI
	private int state = STATE_INITIALIZING;
	/**
	 * Extras of the current state. They are kept so repaintCurrentScene and onUserLogout can
	 * rebuild the scene with the same inputs, and they are pushed together with the state when it
	 * is left.
	 */
	private HashMap<String, Object> extras = null;
	/**
	 * States left behind, with the most recent on top. Every push, pop or clear here is matched by
	 * the same operation on stateExtrasStack, so both stacks always have the same size and entry i
	 * of one belongs to entry i of the other.
	 */
	private volatile Stack<Integer> stateStack = new Stack<Integer>();
	/**
	 * Extras maps matching stateStack entry by entry; an entry is null when its state was entered
	 * without extras.
	 */
	private volatile Stack<HashMap<String, Object>> stateExtrasStack = new Stack<HashMap<String, Object>>();

	private boolean alertAboutDisabledLocationProvider = true;
	/**
	 * Reset to false by processUserLogout; otherwise only set and read through
	 * setBookingsSynchronized and areBookingsSynchronized.
	 */
	private boolean bookingsSynchronized = false;

	//Se usará en el crear una dirección (dirección nueva o modificar fav).
	private boolean addressToEditIsDestination;
	/**
	 * Back-key releases counted by the update dialog's key listener. It is never reset, so it
	 * keeps counting across every update dialog this controller shows.
	 */
	private int skipRequiredUpdateCounter = 0;

	/**
	 * Set by onAppReady and cleared by onServiceDisconnected. onServiceConnected and
	 * onServiceControllerStatusChanged check it so that onAppReady does not run again for a
	 * service it already handled.
	 */
	private volatile boolean serviceReady = false;
	/**
	 * Ids read from the launch intent in onAppReady; 0 means there is nothing to show, and each id
	 * is set back to 0 once used so the navigation is not repeated.
	 */
	private long bookingToShowOnStart;
	private long trackingToShowOnStart;
	/**
	 * True while asyncInit runs, so an onServiceConnected that arrives meanwhile leaves the
	 * onAppReady call to asyncInit.
	 */
	private boolean runningInit;

	/**
	 * Starts ControllerService as a started service, separate from the binding made in asyncInit
	 * and _commonStart; _closeService stops it again.
	 */
	@Override
	protected void startServices() {
		Debug.i("Starting service...");
		Intent service = new Intent(context, ControllerService.class);
		context.startService(service);
	}

	/**
	 * Binds the service, creates the UI and sound managers, then blocks in __ensureServiceReady
	 * for up to about 12 seconds. onAppReady runs here only if the service became ready within
	 * that time; otherwise onServiceConnected or onServiceControllerStatusChanged trigger it
	 * later. uiCreated is set only after this, and runningInit stays true the whole time, so
	 * onServiceConnected skips its own onAppReady call while this method runs.
	 */
	@Override
	protected void asyncInit(Bundle savedInstanceState) {
		runningInit = true;

		Debug.i("Starting app...");

		//CONECTAR SERVICIO
		Debug.d("--app TUIController.asyncInit: Conectando servicio");
		Intent service = new Intent(context, ControllerService.class);
		context.bindService(service, this, Context.BIND_AUTO_CREATE);

		//INICIALIZAR GESTORES
		//Gestor de IU
		uiConfigManager = new UIConfigManager();
		uiConfigManager.init(this);

		//Gestor de sonidos
		soundManager = new SoundManager();
		soundManager.init(this);

		// Locking the menu is a view change, so it is posted to the UI thread. It applies only
		// when the customization disables the lateral menu.
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				//Ocultar menu
				if (navMenuController != null) {
					if (getUICustomization() != null
							&& !getUICustomization().enableLateralNavigationMenu()) {
						navMenuController.lockMenuClosed();
					}
				}
			}
		});

		if (__ensureServiceReady()) onAppReady();
		uiCreated = true;
		runningInit = false;
	}

	/**
	 * Polls every 300 ms. With maxIterations 40 the status is checked at iterations 0 through 40,
	 * which makes 41 checks and 41 sleeps, about 12.3 seconds, before it gives up and returns
	 * false. An interrupt only cuts one sleep short. The calling thread is blocked for the whole
	 * wait.
	 */
	@Override
	protected boolean __ensureServiceReady() {
		final int maxIterations = 40;
		int iteration = 0;
		do {
			if (service != null && service.getServiceStatus() == ControllerService.STATUS_WORKING) {
				return true;
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
		} while (++iteration <= maxIterations);
		//No lo hemos podido conseguir
		Debug.w("TUIController.__ensureServiceReady: TIMEOUT!");
		return false;
	}

	/**
	 * Non-blocking counterpart of __ensureServiceReady: one check of the same condition.
	 */
	@Override
	protected boolean __isServiceAvailable() {
		if (service != null && service.getServiceStatus() == ControllerService.STATUS_WORKING) {
			return true;
		}
		return false;
	}

	/**
	 * When the app closes after a crash, a service that is still referenced is unbound and
	 * stopped.
	 */
	@Override
	protected void appCloseDueToACrash() {
		if (service != null) _closeService();
	}

	/**
	 * Back first hides the soft keyboard. A scene implementing IBackCapableScene decides alone
	 * through onBack. Otherwise every listed state steps back through backToPrevState and reports
	 * the key as handled, while STATE_HOME and the unlisted states (STATE_INITIALIZING,
	 * STATE_USERPROFILE) return false, leaving the key unhandled here. All other keys go straight
	 * to the current scene.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Con el SW keyboard visible el botón atrás es el que lo oculta
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideSWKeyboard();
			if (currentScene != null && currentScene instanceof IBackCapableScene) {
				handled = processSceneInternalBackAction();
			} else {
				//Emulamos las acciones hacia atrás del teléfono
				switch (state) {
					case STATE_HOME:
						handled = false;
						break;
					case STATE_LOGIN:
					case STATE_SIGNUP_1:
					case STATE_SIGNUP_2:
					case STATE_SIGNUP_CODE:
					case STATE_BASIC_BOOKINGMAP:
					case STATE_BOOKINGCONFIRMATION:
					case STATE_STD_PAYMENTMETHODS:
					case STATE_STD_ADDAUTHORIZATION:
					case STATE_STD_ADDRESSSELECTOR:
					case STATE_STD_BOOKINGLIST:
					case STATE_STD_BOOKINGDETAILS:
					case STATE_STD_HELP:
					case STATE_WEB:
					case STATE_STD_BOOKING_BREAKS:
					case STATE_TAXITRACKING:
					case STATE_STD_ADDCARD:
					case STATE_STD_SETTINGS:
					case STATE_STD_CHANGEPASS:
					case STATE_STD_ADDPAYMENTMETHOD:
					case STATE_STD_FAV_ADDRESSES:
					case STATE_STD_HISTORICBOOKINGLIST:
					case STATE_NEXT_BOOKING_DETAILS:
					case STATE_EDIT_PRE_BOOKING:
					case STATE_STD_PAYMENTPROFILES:
					case STATE_STD_EDITPAYMENTPROFILE:
					case STATE_STD_EDITBOOKING:
					case STATE_STD_PARKINGBOOKINGDETAILS:
					case STATE_STD_NEWPARKINGBOOKINGWEB:
						backToPrevState();
						handled = true;
						break;
					default:
						break;
				}
			}
		} else {
			handled = currentScene.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return currentScene.onKeyUp(keyCode, event);
	}

	/**
	 * Este método se llama cuando se pulsa el icono de la App en la action bar
	 */
	@Override
	public boolean onNavigateUp() {
		// Reports the event as handled whenever a scene exists. Scenes implementing
		// INavigateUpCapableScene navigate by themselves; the others go to their parent through
		// defaultNavigateUp.
		boolean handled = false;
		if (currentScene != null) {
			handled = true;
			if (currentScene instanceof INavigateUpCapableScene) {
				((INavigateUpCapableScene) currentScene).onNavigateUp();
			} else {
				defaultNavigateUp(currentScene);
			}
		}
		return handled;
	}

	/**
	 * A negative parent scene id means the scene has no parent, and nothing happens. The parent is
	 * entered with validation but without pushing, so the scene being left is not added to the
	 * back stack.
	 */
	public void defaultNavigateUp(Scene currentScene) {
		if (currentScene.getParentSceneId() >= 0) {
			changeState(currentScene.getParentSceneId(), null, true, false);
		}
	}

	/**
	 * Forwards pause, and resume below, to the current scene after the base class has handled it.
	 */
	@Override
	public void appPause() {
		super.appPause();
		if (currentScene != null) currentScene.pauseScene();
	}

	@Override
	public void appResume() {
		super.appResume();
		if (currentScene != null) currentScene.resumeScene();
	}

	@Override
	public void appStart() {
		super.appStart();
		_commonStart();
	}

	@Override
	public void appRestart() {
		super.appRestart();
	}

	/**
	 * On each start after the UI exists, the service is bound again, because appStop unbinds and
	 * stops it. Before uiCreated is set, the binding made in asyncInit is the only one. If the
	 * service is not working at this moment, both stacks are cleared and STATE_INITIALIZING is
	 * requested without validation; changeState ignores that request while no service reference is
	 * held.
	 */
	private void _commonStart() {
		if (uiCreated) {
			Debug.d("--app SpartanUIController._commonStart: Conectando servicio");
			Intent service = new Intent(context, ControllerService.class);
			context.bindService(service, this, Context.BIND_AUTO_CREATE);
		}

		if (!__isServiceAvailable()) {
			//Ha ido demasiado lejos, tenemos que volver hasta el home
			_clearNavStack();
			changeState(STATE_INITIALIZING, null, true, false);
		}
	}

	/**
	 * Unbinds and stops the service on every stop; _commonStart binds it again on the next start.
	 */
	@Override
	public void appStop() {
		super.appStop();
		if (service != null) _closeService();
	}

	@Override
	public void appDestroy() {
		super.appDestroy();
		if (soundManager != null) soundManager.close();
	}

	/**
	 * Unbinds before calling stopService. A service that is both bound and started only ends once
	 * the binding and the start have both been released.
	 */
	private void _closeService() {
		context.unbindService(this);
		Intent service = new Intent(context, ControllerService.class);
		context.stopService(service);
	}

	/**
	 * A configuration change rebuilds the current scene for the same state and extras, on the UI
	 * thread, rather than keeping the old views.
	 */
	@Override
	public void appConfigurationChanged(Configuration newConfig) {
		Debug.d("--appConfigurationChanged!");
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				repaintCurrentScene();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_VOICE_INPUT) {
			//Viene del speech recognition
			_processVoiceInputResult(resultCode, data);
		}
	}

	/**
	 * Passes the low-memory signal to the service and the current scene, then asks the JVM for a
	 * collection; System.gc is only a hint.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (service != null) service.onLowMemory();
		if (currentScene != null) currentScene.onLowMemory();
		System.gc();
	}

	/**
	 * Pops a state and its extras together and enters that state with validation but without
	 * pushing, so going back never re-adds the state being left. Example: in DETAILS with stack
	 * [HOME, LIST], back pops LIST, leaves [HOME] and shows LIST with its saved extras. An empty
	 * stack finishes the app instead.
	 */
	public void backToPrevState() {
		//Cargamos el front del stack que es el último estado en el que estuvimos. Se pasa el parámetro para no dejar
		//el último estado en el stack, porque changeState ya lo mete automáticamente
		if (!stateStack.isEmpty()) {
			//Siguiente estado
			final int prevState = stateStack.pop();
			final HashMap<String, Object> prevStateExtras = stateExtrasStack.pop();
			changeState(prevState, prevStateExtras, true, false);
		} else {
			_finishApp();
		}
	}


	/**
	 * Returns -1 for an empty stack, since 0 already means STATE_INITIALIZING.
	 */
	public int getPrevStateId() {
		return stateStack.isEmpty() ? -1 : stateStack.peek();
	}

	/**
	 * Public counterpart of clearNavigationStack; both empty the two stacks together, which keeps
	 * them the same size.
	 */
	public void _clearNavStack() {
		stateStack.clear();
		stateExtrasStack.clear();
	}

	public void _debugNavStack(Object caller) {
		Debug.d("TakseeUIController._debugNavStack: Caller[" + caller + "]");
		Debug.d("TakseeUIController._debugNavStack: STACK: " + stateStack);
		Debug.d("TakseeUIController._debugNavStack: EXTRAS: " + stateExtrasStack);
	}

	/**
	 * The three-argument form pushes the state being left by default.
	 */
	private void changeState(final int state, final HashMap<String, Object> extras, boolean validateTransition) {
		changeState(state, extras, validateTransition, true);
	}

	/**
	 * Does nothing while no service reference is held. When validation fails, the alternative
	 * state is entered instead: its message is shown first if it has one, the same push flag is
	 * kept, and the alternative is validated again only if the result asks for it. An alternative
	 * of 0 is not followed, so the call then ends with no change. When validation passes, the
	 * steps below run under lock: unwind the target from the stack, push the state being left, set
	 * this.state and this.extras, build the scene.
	 */
	private void changeState(final int state, final HashMap<String, Object> extras, boolean validateTransition, boolean pushStateInStack) {
		if (service == null) return;
		TransitionValidationResult validateTransitionResult;
		Scene newScene = null;
		if (validateTransition) {
			validateTransitionResult = validateTransition(state);
		} else {
			validateTransitionResult = null;
		}
		if (validateTransitionResult != null && !validateTransitionResult.isValidated()) {
			if (validateTransitionResult.getAlternativeScene() > 0) {
				if (validateTransitionResult.getValidationErrorMessageId() != 0) {
					showToast(validateTransitionResult.getValidationErrorMessageId(), true, MSGTYPE_INFO_NEUTRAL);
				}
				//Algo ha fallado
				changeState(validateTransitionResult.getAlternativeScene(), null, validateTransitionResult.needsValidateAlternative(), pushStateInStack);
			}
		} else {
			// The same lock is taken wherever service callbacks read currentScene, so a scene swap
			// and a callback do not interleave.
			synchronized (lock) {
				// Must run before the push. If the target is already on the stack, the stack is
				// unwound to below it and the push is then skipped, so the stack does not grow
				// again. Example: in SETTINGS with stack [HOME, LIST], going to LIST pops LIST,
				// leaving [HOME], and SETTINGS is not pushed.
				final boolean newStateFoundInStack = _processNewStateInStack(state, extras);
				if (_shouldTryToPushStateInStack(this.state, pushStateInStack && !newStateFoundInStack)) {
					_pushCurrentState(this.state, this.extras);
				}
				// State and extras change even when no scene is built below (missing URL, booking
				// or payment profile); in that case the previous scene stays on screen.
				this.state = state;
				this.extras = extras;
				switch (state) {
					case STATE_HOME:
						trackUsageScene(SCENETAG_HOME);
						newScene = getUICustomization().buildNewHomeScene(this, extras);
						break;
					case STATE_LOGIN:
						trackUsageScene(SCENETAG_LOGIN);
						newScene = getUICustomization().buildNewLoginScene(this);
						break;
					case STATE_SIGNUP_1:
						trackUsageScene(SCENETAG_SIGNUP1);
						newScene = getUICustomization().buildNewSignUpScene(this, extras);
						break;
					case STATE_SIGNUP_2:
						trackUsageScene(SCENETAG_SIGNUP2);
						newScene = new SignUp2Scene(this);
						break;
					case STATE_SIGNUP_CODE:
						trackUsageScene(SCENETAG_SIGNUP_CODE);
						newScene = getUICustomization().buildNewSignUpConfirmationCodeScene2(this);
						break;
					case STATE_USERPROFILE:
						trackUsageScene(SCENETAG_USERPROFILE);
						newScene = getUICustomization().buildNewUserProfileScene(this, extras);
						break;
					case STATE_BASIC_BOOKINGMAP:
						trackUsageScene(SCENETAG_BOOKINGMAP);
						newScene = new BasicBookingMapScene(this);
						break;
					case STATE_BOOKINGCONFIRMATION:
						trackUsageScene(SCENETAG_BOOKINGCONFIRM);
						newScene = getUICustomization().buildNewBookingConfirmationScene(this);
						break;
					case STATE_STD_PAYMENTMETHODS:
						trackUsageScene(SCENETAG_PM_SELECTION);
						StdPaymentMethodsScene.OnPaymentMethodSelectionListener pmSelectionListener = null;
						if (extras != null) {
							pmSelectionListener = (StdPaymentMethodsScene.OnPaymentMethodSelectionListener) extras.get(PARAM_PM_SELECTIONLISTENER);
						}
						newScene = new StdPaymentMethodsScene(this, pmSelectionListener);
						break;
					case STATE_STD_ADDAUTHORIZATION:
						trackUsageScene(SCENETAG_ADDAUTHORIZATION);
						newScene = getUICustomization().buildNewAddAuthorizationScene(this);
						break;
					case STATE_STD_ADDRESSSELECTOR:
						trackUsageScene(SCENETAG_ADDRESS_SELECTION);
						// Every extra is optional. A null title falls back to the common
						// select-address string, a missing or null isDest counts as false, and a
						// missing payment account id counts as 0.
						String title = null;
						BookingAddress searchAddr = null;
						Location refLocation = null;
						AddressSelectionListener asListener = null;
						Boolean isDest = false;
						long paymentAccountId = 0;
						if (extras != null) {
							title = (String) extras.get(PARAM_ADDRESSSELECTOR_TITLE);
							searchAddr = (BookingAddress) extras.get(PARAM_ADDRESSSELECTOR_SEARCHADDRESS);
							refLocation = (Location) extras.get(PARAM_ADDRESSSELECTOR_REF_LOCATION);
							asListener = (AddressSelectionListener) extras.get(PARAM_ADDRESSSELECTOR_ADDRESSSELLISTENER);
							isDest = (Boolean) extras.get(PARAM_ADDRESSSELECTOR_ISDEST);
							Long paymentAccountIdObject = (Long) extras.get(PARAM_ADDRESSSELECTOR_IDPAYMENTACCOUNT);
							paymentAccountId = (paymentAccountIdObject != null) ? paymentAccountIdObject : paymentAccountId;
						}
						if (title == null) title = getString(R.string.common_selectAddress);
						newScene = getUICustomization().buildNewAddressSelectorScene(this, title, searchAddr, asListener, refLocation, (isDest != null) ? isDest : false, paymentAccountId);
						break;
					case STATE_STD_BOOKINGLIST:
						trackUsageScene(SCENETAG_BOOKINGLIST);
						newScene = new StdBookingListScene(this);
						break;
					case STATE_STD_BOOKINGDETAILS:
						trackUsageScene(SCENETAG_BOOKINGDETAILS);
						Booking booking = null;
						if (extras != null) {
							booking = (Booking) extras.get(PARAM_BOOKINGDETAILS_BOOKING);
						}
						newScene = getUICustomization().buildNewBookingDetailsScene(this, booking);
						break;
					case STATE_STD_HELP:
						trackUsageScene(SCENETAG_HELP);
						newScene = getUICustomization().buildNewHelpScene(this);
						break;
					case STATE_WEB:
						// No WebScene is built unless the URL is non-empty.
						String url = null;
						if (extras != null) {
							url = (String) extras.get(PARAM_WEB_URL);
						}
						if (ValidationUtils.isNoEmpty(url)) {
							newScene = new WebScene(this, url);
						}
						break;
					case STATE_STD_BOOKING_BREAKS:
						trackUsageScene(SCENETAG_BOOKINGBREAKS);
						newScene = getUICustomization().buildNewBookingBreaksScene(this);
						break;
					case STATE_TAXITRACKING:
						trackUsageScene(SCENETAG_TAXITRACKING);
						// Needs a Booking under the shared booking key; otherwise no scene is
						// built.
						if (extras != null) {
							Booking b = (Booking) extras.get(PARAM_BOOKINGDETAILS_BOOKING);
							if (b != null) {
								newScene = new TaxiTrackingScene(this, b);
							}
						}
						break;
					case STATE_STD_ADDCARD:
						trackUsageScene(SCENETAG_ADDCARD);
						PaymentProfile paymentProfile = null;
						if (extras != null) {
							paymentProfile = (PaymentProfile) extras.get(PARAM_PP_PROFILE);
						}
						newScene = new StdAddCardScene(this, paymentProfile);
						break;
					case STATE_STD_SETTINGS:
						trackUsageScene(SCENETAG_SETTINGS);
						newScene = new StdSettingsScene2(this);
						break;
					case STATE_STD_CHANGEPASS:
						trackUsageScene(SCENETAG_CHANGE_USER_PASS);
						newScene = new StdChangePassScene2(this);
						break;
					case STATE_STD_ADDPAYMENTMETHOD:
						trackUsageScene(SCENETAG_ADDPM);
						newScene = new StdAddPaymentMethodScene2(this);
						break;
					case STATE_STD_FAV_ADDRESSES:
						trackUsageScene(SCENETAG_FAV_ADDRESSES);
						newScene = new FavAddressesScene2(this);
						break;
					case STATE_STD_HISTORICBOOKINGLIST:
						trackUsageScene(SCENETAG_HISTORICBOOKINGLIST);
						newScene = new StdHistoricBookingsScene(this);
						break;
					case STATE_EDIT_PRE_BOOKING:
						trackUsageScene(SCENETAG_EDIT_PRE_BOOKING);
						newScene = new StdEditPreBookingsScene(this);
						break;
					case STATE_NEXT_BOOKING_DETAILS:
						// Redirects to the details of getNextBooking(). The nested changeState
						// runs while lock is held, which Java's reentrant monitors allow. At that
						// point this.state is STATE_NEXT_BOOKING_DETAILS, which
						// _shouldTryToPushStateInStack refuses, so only the details state remains.
						final HashMap<String, Object> keyToCallOnOnBookingDetailsScene = new HashMap<String, Object>(1);
						keyToCallOnOnBookingDetailsScene.put(PARAM_BOOKINGDETAILS_BOOKING, getNextBooking());
						changeState(STATE_STD_BOOKINGDETAILS, keyToCallOnOnBookingDetailsScene, true);
						break;
					case STATE_STD_PAYMENTPROFILES:
						trackUsageScene(SCENETAG_PP_SELECTION);
						StdPaymentProfilesScene.OnPaymentProfileSelectionListener ppSelectionListener = null;
						Integer selectionFilterLevel = null;
						if (extras != null) {
							ppSelectionListener = (StdPaymentProfilesScene.OnPaymentProfileSelectionListener) extras.get(PARAM_PP_SELECTIONLISTENER);
							selectionFilterLevel = (Integer) extras.get(PARAM_PP_SELECTIONFILTER);
						}
						newScene = new StdPaymentProfilesScene(this, ppSelectionListener, selectionFilterLevel != null ? selectionFilterLevel : 0);
						break;
					case STATE_STD_EDITPAYMENTPROFILE:
						trackUsageScene(SCENETAG_EDIT_PAYMENT_PROFILE);
						// The profile from the extras is used only for its id. The scene gets the
						// instance held by the current user, and no scene is built when there is
						// no user or the user has no profile with that id.
						PaymentProfile pp = null;
						ppSelectionListener = null;
						selectionFilterLevel = null;
						if (extras != null) {
							pp = (PaymentProfile) extras.get(PARAM_PP_PROFILE);
							ppSelectionListener = (StdPaymentProfilesScene.OnPaymentProfileSelectionListener) extras.get(PARAM_PP_SELECTIONLISTENER);
							selectionFilterLevel = (Integer) extras.get(PARAM_PP_SELECTIONFILTER);
						}
						if (pp != null) {
							final User _cu = getCurrentUser();
							pp = (_cu != null) ? _cu.getPaymentProfile(pp.getId()) : null;
						}
						if (pp != null) {
							newScene = new StdEditPaymentProfileScene(this, pp, ppSelectionListener, selectionFilterLevel != null ? selectionFilterLevel : 0);
						}
						break;
					case STATE_STD_EDITBOOKING:
						trackUsageScene(SCENETAG_EDIT_BOOKING);
						booking = null;
						if (extras != null) {
							booking = (Booking) extras.get(PARAM_BOOKINGDETAILS_BOOKING);
						}
						if (booking != null) {
							newScene = new StdEditBookingScene(this, booking);
						}
						break;
					case STATE_STD_PARKINGBOOKINGDETAILS:
						trackUsageScene(SCENETAG_PARKINGBOOKINGDETAILS);
						ParkingBooking parkingBooking = null;
						if (extras != null) {
							parkingBooking = (ParkingBooking) extras.get(PARAM_BOOKINGDETAILS_BOOKING);
						}
						newScene = new StdParkingBookingDetailsScene(this, parkingBooking);
						break;
					case STATE_STD_NEWPARKINGBOOKINGWEB:
						trackUsageScene(SCENETAG_NEWPARKINGBOOKINGWEB);
						newScene = new NewParkingBookingWebScene(this);
						break;
					default:
						newScene = null;
						break;
				}
				if (newScene != null) {
					_changeScene(newScene);
				}
			}
		}
	}

	/**
	 * Stack.search returns the 1-based distance from the top, or -1 when the state is absent.
	 * Popping that many entries removes the found state and everything above it from both stacks.
	 * Example: with [HOME, LIST, SETTINGS] and new state LIST, search gives 2, so SETTINGS and
	 * LIST are popped, leaving [HOME].
	 */
	private boolean _processNewStateInStack(int newState, HashMap<String, Object> extras) {
		boolean stateFoundInStack = false;
		int search = stateStack.search(newState);
		if (search > 0) {
			stateFoundInStack = true;
			//Retrocedemos la pila de estados hasta el estado seleccionado
			for (int i = 0; i < search; i++) {
				stateStack.pop();
				stateExtrasStack.pop();
			}
		}
		return stateFoundInStack;
	}

	/**
	 * Keeps each state at most once on the stack. An absent state is pushed with its extras. If
	 * the state is present at distance n, the n-1 entries above it are popped and only its extras
	 * are replaced, so the stack ends at that state with the latest extras. Example: with [HOME,
	 * A, B], pushing A gives search 2; B is popped and A's extras are swapped, giving [HOME, A].
	 */
	private void _pushCurrentState(int state, HashMap<String, Object> extras) {
		//Que no nos inunden el stack
		final int search = stateStack.search(state);
		if (search <= 0) {
			stateStack.push(state);
			stateExtrasStack.push(extras);
		} else {
			//Eliminamos todos los estados superiores al encontrado para que no inunden el stack si navegamos y volvemos mucho entra A y B
			for (int i = 0; i < search - 1; i++) {
				stateStack.pop();
				stateExtrasStack.pop();
			}
			//Y modificamos y es ahí donde vamos siempre a "pisar" los extras. No podemos tener 2 objetos referenciando
			//al mismo "state" en el stack porque cuando se haga un pop se carga lo primero que está en el stack
			stateExtrasStack.pop();
			stateExtrasStack.push(extras);
		}
	}

	private void clearNavigationStack() {
		stateStack.clear();
		stateExtrasStack.clear();
	}

	public String getDebugNavStack() {
		return stateStack.toString();
	}

	/**
	 * lastElement is the top of the stack. Example: in LIST with stack [HOME], the size is 1 and
	 * HOME differs from LIST, so the result is true; a single entry equal to the current state
	 * gives false.
	 */
	public boolean isBackToPrevSceneAvailable() {
		//Si sólo tengo el estado actual no le devuelvo, o si el último elemento no tiene como estado, el estado actual
		return ((stateStack.size() > 1) || (stateStack.size() == 1 && stateStack.lastElement() != state));
	}

	/**
	 * The checks run in order and the first match wins. A lost service clears the stack and points
	 * to STATE_INITIALIZING. Home while a sent validation code is pending points to the code
	 * scene. Home, profile or settings with no logged-in user point to login and clear the stack,
	 * unless the customization allows access without login. Home with no booking in progress but
	 * an alive upcoming one, under useBookingsAPIV2, points to its details. Confirmation or breaks
	 * without a current booking point back to home. Anything else passes.
	 */
	public TransitionValidationResult validateTransition(final int newState) {
		TransitionValidationResult transitionValidation = TransitionValidationResult.getOkResult();
		if (!__isServiceAvailable() && newState != STATE_INITIALIZING) {
			//Se ha perdido la conexión con el servicio!
			clearNavigationStack();
			transitionValidation = TransitionValidationResult.createErrorResult(STATE_INITIALIZING, 0, false);
		} else if (newState == STATE_HOME && shouldGoToUserPhoneValidationScene()) {
			transitionValidation = TransitionValidationResult.createErrorResult(STATE_SIGNUP_CODE, 0, false);
		} else if ((newState == STATE_HOME || newState == STATE_USERPROFILE || newState == STATE_STD_SETTINGS) && !isUserLoggedIn()
				&& !getAppCustomization().allowAccessWithoutLogin()) {
			transitionValidation = TransitionValidationResult.createErrorResult(STATE_LOGIN, 0, false);
			clearNavigationStack();
		} else if (newState == STATE_HOME && getCurrentBooking() == null && getNextBooking() != null && getAppCustomization().useBookingsAPIV2()) {
			//Si tenemos una reserva ya, en vez de entrar en home entramos directamente en sus detalles
			transitionValidation = TransitionValidationResult.createErrorResult(STATE_NEXT_BOOKING_DETAILS, 0, false);
		} else if ((newState == STATE_BOOKINGCONFIRMATION || newState == STATE_STD_BOOKING_BREAKS) && getCurrentBooking() == null) {
			//Reserva no está creada actualmente, volver atrás
			transitionValidation = TransitionValidationResult.createErrorResult(STATE_HOME, 0, true);
		}
		return transitionValidation;
	}

	/**
	 * True only for an unvalidated user whose validation-code request succeeded while the UI
	 * config reports the code scene as the one in use.
	 */
	private boolean shouldGoToUserPhoneValidationScene() {
		final User _cu = getCurrentUser();
		return (_cu != null && !_cu.isValidated() && _cu.isSendValidationCodeRequestedOK() && uiConfigManager.isInValidationCodeScene());
	}

	/**
	 * Runs validation again for the current state without pushing. A state that is no longer
	 * allowed, such as home with no logged-in user, is replaced in place by its alternative.
	 */
	private void checkCurrentSceneValidity() {
		if (service != null) {
			final TransitionValidationResult validateTransitionResult = validateTransition(state);
			if (!validateTransitionResult.isValidated() && validateTransitionResult.getAlternativeScene() > 0) {
				//Algo ha fallado
				if (validateTransitionResult.getValidationErrorMessageId() != 0) {
					showToast(validateTransitionResult.getValidationErrorMessageId(), true, MSGTYPE_INFO_NEUTRAL);
				}
				changeState(validateTransitionResult.getAlternativeScene(), null, validateTransitionResult.needsValidateAlternative(), false);
			}
		}
	}

	/**
	 * Closes the outgoing scene before the reference is swapped, then applies the new scene's
	 * action-bar choice, title and menu. newScene must not be null; changeState only calls this
	 * with a built scene.
	 */
	private void _changeScene(Scene newScene) {
		if (currentScene != null) currentScene.close();
		currentScene = newScene;
		if (currentScene.showActionBar()) {
			_showActionBar();
		} else {
			_hideActionBar();
		}
		setTitle(newScene.getSceneName());
		//Establecer el menú de la escena
		loadSceneMenu();
	}

	/**
	 * Rebuilds the scene for the current state with its saved extras, skipping validation and the
	 * push.
	 */
	public void repaintCurrentScene() {
		changeState(state, extras, false, false);
	}

	public void refreshSceneName(String sceneName) {
		setTitle(sceneName);
	}

	/**
	 * Stores the service in the static field shared by all instances and makes this controller its
	 * listener. onAppReady starts here only when the UI already exists, asyncInit is not running,
	 * the service is working and serviceReady is still false.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// This is called when the connection with the service has been established, giving us the service object we can use to
		// interact with the service.  Because we have bound to a explicit service that we know is running in our own process,
		// we can cast its IBinder to a concrete class and directly access it.
		Debug.d("--app SpartanUIController.onServiceConnected: Servicio conectado");
		TakseeUIController.service = ((ControllerService.LocalBinder) service).getService();

		//Passmos el listener
		TakseeUIController.service.setServiceListener(this);

		if (uiCreated && !runningInit) {
			if (__isServiceAvailable() && !serviceReady) onAppReady();
		}
	}

	/**
	 * Sets serviceReady first so the other triggers do not start onAppReady again, then does all
	 * its work on the UI thread in order: crash report, menu preInit, reading ids from the launch
	 * intent, choosing the starting scene, repainting it if it is repaintable, and checking for
	 * updates.
	 */
	private void onAppReady() {
		serviceReady = true;
		Debug.d("--App is ready");
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				//1. Crashes
				if (Debug.showCrashes()) {
					final String crash = _getLastLaunchCrash();
					if (crash != null) {
						_clearLastCrashError();
						_showCrash(crash);
					}
				}

				//2. Nav menu
				navMenuController.preInit();

				//3. IntentData
				final Intent intent = getIntent();
				if (intent != null) {
					// Only one extra is read per intent: when bookingupdated is present,
					// taxiTrackingAvail is ignored. A value of 0 or below leaves the stored id
					// unchanged.
					if (intent.hasExtra("bookingupdated")) {
						final long bookingId = intent.getLongExtra("bookingupdated", 0);
						if (bookingId > 0) bookingToShowOnStart = bookingId;
					} else if (intent.hasExtra("taxiTrackingAvail")) {
						final long trackingId = intent.getLongExtra("taxiTrackingAvail", 0);
						if (trackingId > 0) trackingToShowOnStart = trackingId;
					}
				}

				//4. Establecemos estado inicial
				if (state == STATE_INITIALIZING) {
					//Cargamos primero la escena Home para que se "enganche" bien en el proceso...
					changeState(STATE_HOME, null, true);
					// When a first-use scene is configured, it is entered on top of home and the
					// booking, tracking and message checks are skipped for this start.
					// setFirstAppUse(false) runs even when no first-use scene is configured.
					boolean needNewState = false;

					//Es first run?
					if (isFirstAppUse()) {
						final int sceneOnFirstUse = getUICustomization().getSceneOnFirstAppUse();
						if (sceneOnFirstUse > 0) {
							needNewState = true;
							//El estado actual en la pila NO debemos eliminarlo
							changeState(sceneOnFirstUse, null, true);
						}
						setFirstAppUse(false);
					}

					if (!needNewState) {
						//Ver si tenemos una reserva que mostrar o algún mensaje que mostrar
						if (trackingToShowOnStart > 0) {
							// A stored tracking id takes precedence over a booking id. Both lead
							// to the booking details, and a booking is shown only if the service
							// still finds it among the active ones.
							Booking booking = service.findActiveBooking(trackingToShowOnStart);
							trackingToShowOnStart = 0;
							if (booking != null) {
								//0 para no repetir nav
								bookingToShowOnStart = 0;
								gotoBookingDetails(booking);
							}
						} else if (bookingToShowOnStart > 0) {
							Booking booking = service.findActiveBooking(bookingToShowOnStart);
							bookingToShowOnStart = 0;
							if (booking != null) {
								gotoBookingDetails(booking);
							}
						} else {
							//Comprobamos si la configuración actual coincide con la necesaria para esta versión
							//pero sólo en este caso
							checkCurrentSceneValidity();
							_checkForUnreadMessages();
						}
					}
				} else {
					//Ver si tenemos una reserva que mostrar (en caso de reabrir la app, pero no de reiniciar el proceso porque se haya cerrado)
					if (trackingToShowOnStart > 0) {
						Booking booking = service.findActiveBooking(trackingToShowOnStart);
						trackingToShowOnStart = 0;
						if (booking != null) {
							//0 para no repetir nav
							bookingToShowOnStart = 0;
							gotoBookingDetails(booking);
						}
					} else if (bookingToShowOnStart > 0) {
						Booking booking = service.findActiveBooking(bookingToShowOnStart);
						bookingToShowOnStart = 0;
						if (booking != null) {
							gotoBookingDetails(booking);
						}
					} else {
						_checkForUnreadMessages();
					}

				}

				//Refrescar ahora también el currentScene si es repintable
				if (currentScene != null && _isRepaintableScene(state)) {
					repaintCurrentScene();
				}

				//Check for updates
				_checkForAppUpdates();
			}
		});
	}

	/**
	 * Runs the service's update check on an AsyncUtils thread instead of the caller's.
	 */
	private void _checkForAppUpdates() {
		if (service != null) {
			AsyncUtils.execute(new Runnable() {
				@Override
				public void run() {
					service.checkForAppUpdates();
				}
			});
		}
	}

	/**
	 * Shows only the newest unexpired message. The loop walks from the end of the list and stops
	 * at the first non-null entry that has not expired. The whole pending list is reset
	 * afterwards, including older messages that are never shown. Example: from [m1, m2, m3] with
	 * m3 expired, m2 is shown and m1 and m3 are dropped.
	 */
	private void _checkForUnreadMessages() {
		final ControllerService srv = service;
		if (srv != null) {
			final ArrayList<PendingToReadTextMessage> unreadMessages = srv.getUnreadMessages();
			if (unreadMessages != null && unreadMessages.size() > 0) {
				//Mostramos el último si no ha expirado
				PendingToReadTextMessage textMsg = null;
				final long currentTS = System.currentTimeMillis();
				for (int i = unreadMessages.size() - 1; textMsg == null && i >= 0; i--) {
					textMsg = unreadMessages.get(i);
					//Quiere decir que es el más reciente que ha llegado
					if (textMsg != null) {
						if (textMsg.hasExpired(currentTS)) {
							textMsg = null;
						}

					}
				}
				//Limpiamos la lista de pendientes
				srv.resetUnreadMessages();
				if (textMsg != null) {
					onTextMessageReceived(textMsg.getMsg());
				}
			}
		}
	}

	/**
	 * The static service field is read once into a local, as in the other srv-based wrappers, so a
	 * clear by onServiceDisconnected cannot turn it null between the check and the call.
	 */
	protected void setFirstAppUse(boolean firstAppUse) {
		final ControllerService srv = service;
		if (srv != null) srv.setFirstAppUse(firstAppUse);
	}

	/**
	 * Answers true while no service is connected.
	 */
	protected boolean isFirstAppUse() {
		final ControllerService srv = service;
		return (srv != null) ? srv.isFirstAppUse() : true;
	}

	/**
	 * Detaches the listener and clears serviceReady, so that a later reconnect reaching
	 * STATUS_WORKING runs onAppReady again.
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
		if (service != null) {
			service.setServiceListener(null);
			service = null;
			serviceReady = false;
		}
	}

	public boolean isControllerServiceConnected() {
		return (service != null);
	}

	/**
	 * Starts onAppReady when the service reports STATUS_WORKING, unless it already ran for this
	 * connection.
	 */
	@Override
	public void onServiceControllerStatusChanged(int controller, int status) {
		if (status == ControllerService.STATUS_WORKING && !serviceReady) onAppReady();
	}

	/**
	 * Unlike the other callbacks, this one is not posted to the UI thread. It forwards the
	 * location under lock to scenes implementing ILocationScene, and the accuracy argument is not
	 * passed on.
	 */
	@Override
	public void onLocationChanged(Location location, float locationAccuracy) {
		synchronized (lock) {
			if (currentScene != null) {
				if (currentScene instanceof ILocationScene) ((ILocationScene) currentScene).locationChanged(location);
			}
		}
	}

	/**
	 * Scenes implementing IBookingUpdateListenerScene take the update themselves, and no toast
	 * appears. Otherwise a sound plays and the toast shows the given message or, when that is
	 * empty, the state text from ControllerService.__getBookingStateNotificationText. The sound
	 * and toast run outside lock.
	 */
	@Override
	public void onBookingUpdated(final Booking updatedBooking, final String message) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				boolean showToast = true;
				synchronized (lock) {
					//Booking updated
					//Si estamos ya en la pantalla del mapa de booking o edit, no hace falta que mostremos el toast
					//ya que actualizamos ese dato en la propia pantalla
					if (currentScene != null) {
						if (currentScene instanceof IBookingUpdateListenerScene) {
							((IBookingUpdateListenerScene) currentScene).onBookingUpdated(updatedBooking, message);
							showToast = false;
						}
					}
				}
				if (showToast) {
					playSound_BookingUpdated();
					final String msg = (ValidationUtils.isEmpty(message)) ? ControllerService.__getBookingStateNotificationText(updatedBooking, context) : message;
					showToast(msg, true, MSGTYPE_INFO_NEUTRAL);
				}
			}
		});
	}

	/**
	 * Only scenes implementing IBookingPaymentMethodUpdateListenerScene receive this update; with
	 * any other scene it is dropped without notice.
	 */
	@Override
	public void onBookingPaymentMethodUpdated(final Booking updatedBooking) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					//Booking PM updated
					if (currentScene != null) {
						if (currentScene instanceof IBookingPaymentMethodUpdateListenerScene) {
							((IBookingPaymentMethodUpdateListenerScene) currentScene)
									.onBookingPaymentMethodUpdated(updatedBooking);
						}
					}
				}
			}
		});
	}

	/**
	 * Works like onBookingUpdated, but its fallback is _showTrackingAvailableDialog, whose
	 * positive button opens the booking details.
	 */
	@Override
	public void onTaxiTrackingAvailable(final Booking updatedBooking, final String message) {
		//Vamos a mostrar el tracking si estamos en al escena de Booking Edit
		//Sino mostramos un diálogo
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				boolean showToast = true;
				synchronized (lock) {
					//Booking updated
					//Si estamos ya en la pantalla del mapa de booking o edit, no hace falta que mostremos el aviso
					//ya que actualizamos ese dato en la propia pantalla
					if (currentScene != null) {
						if (currentScene instanceof IBookingUpdateListenerScene) {
							((IBookingUpdateListenerScene) currentScene).onTaxiTrackingAvailable(updatedBooking, message);
							showToast = false;
						}
					}
				}
				if (showToast) {
					playSound_BookingUpdated();
					_showTrackingAvailableDialog(updatedBooking, message);
				}
			}
		});
	}

	/**
	 * On the UI thread the menu is reset first, then the current state is entered again with
	 * validation and without pushing.
	 */
	@Override
	public void onUserLogout() {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				//Reset de menu
				if (navMenuController != null) {
					navMenuController.reset();
				}

				synchronized (lock) {
					// Repaints the current scene, validated: without a user, home, profile and settings give way to login
					changeState(state, extras, true, false);
				}
			}
		});
	}

	/**
	 * The negative button, labelled with the common OK text, only dismisses; the positive one
	 * dismisses and opens the booking details.
	 */
	protected void _showTrackingAvailableDialog(final Booking updatedBooking, final String message) {
		AlertDialog.Builder builder = DialogUtils.getAlertBuilder(getContext());
		builder.setTitle(R.string.notifications_taxiTrackingAvailable_title);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.notifications_taxiTrackingAvailable_showMe, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				gotoBookingDetails(updatedBooking);
			}
		});
		builder.show();
	}

	/**
	 * After the alert, the cached active bookings are synced one by one on an AsyncUtils thread.
	 * An exception from one sync is swallowed so the rest still run, and nothing runs if the
	 * service reference was cleared by then.
	 */
	@Override
	public void onTextMessageReceived(final String message) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				playSound_MessageReceived();
				showAlert(R.string.notifications_gcmTextMessage_title, message, MSGTYPE_INFO_NEUTRAL, null);

				//Ahora sincronizamos las reservas activas en el servicio para que tenga los mensajes de texto actualizados
				final ArrayList<Booking> nextBookings = getCachedActiveBookings();
				if (nextBookings != null && nextBookings.size() > 0) {
					AsyncUtils.execute(new Runnable() {
						@Override
						public void run() {
							if (service != null) {
								for (Booking b : nextBookings) {
									try {
										service.syncBooking(b);
									} catch (Exception e) {
										//No hacemos nada
									}
								}
							}
						}
					});
				}
			}
		});
	}

	@Override
	public boolean isVisible() {
		return runningInForeground;
	}

	/**
	 * Returns the scene's own onBack answer, or false when no back-capable scene is current; the
	 * scene is read under lock because it may be swapped meanwhile.
	 */
	private boolean processSceneInternalBackAction() {
		final boolean wasHandledOnScene;
		synchronized (lock) {
			wasHandledOnScene = (currentScene != null && currentScene instanceof IBackCapableScene) ? ((IBackCapableScene) currentScene).onBack() : false;
		}
		return wasHandledOnScene;
	}

	/**
	 * For callers off the UI thread: both overloads post the toast through runOnUIThread.
	 */
	public void showToastFromExternalThread(final int messageId, final boolean longDuration, final int msgType) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				showToast(messageId, longDuration, msgType);
			}
		});
	}

	public void showToastFromExternalThread(final String message, final boolean longDuration, final int msgType) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				showToast(message, longDuration, msgType);
			}
		});
	}

	private void showToast(final int messageId, final boolean longDuration, final int msgType, final boolean useHtml) {
		showToast(context.getString(messageId), longDuration, msgType, useHtml);
	}

	public void showToast(final int messageId, final boolean longDuration, final int msgType) {
		showToast(context.getString(messageId), longDuration, msgType);
	}

	public void showToast(final String message, final boolean longDuration, final int msgType) {
		showToast(message, longDuration, msgType, false);
	}

	/**
	 * The toast's look comes from the UI customization for the message type; longDuration picks
	 * LENGTH_LONG, otherwise LENGTH_SHORT is used.
	 */
	private void showToast(final String message, final boolean longDuration, final int msgType, final boolean useHtml) {
		Toast toast = getUICustomization().makeCustomToast(this, message, msgType);
		toast.setDuration((longDuration) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Has one accept button with no listener, so pressing it just dismisses. The icon follows the
	 * message type, and an unknown type leaves the dialog without an icon. The optional runnable
	 * is tied to dismissal, so it also runs when the dialog is cancelled.
	 */
	public void showAlert(final int titleRefId, final String message, final int alertType, final Runnable runnableOnAlertDismissed) {
		AlertDialog.Builder alertBuilder = DialogUtils.getAlertBuilder(context);
		alertBuilder.setTitle(titleRefId).setMessage(message);
		alertBuilder.setCancelable(true);
		alertBuilder.setPositiveButton(R.string.common_accept, null);

		int iconRefId;
		switch (alertType) {
			case MSGTYPE_INFO_NEUTRAL:
				iconRefId = R.drawable.ic_dialog_info;
				break;
			case MSGTYPE_INFO_OK:
				iconRefId = R.drawable.ic_dialog_ok;
				break;
			case MSGTYPE_WARNING:
				iconRefId = R.drawable.ic_dialog_warn;
				break;
			case MSGTYPE_ERROR:
				iconRefId = R.drawable.ic_dialog_error;
				break;
			default:
				iconRefId = 0;
				break;
		}
		if (iconRefId != 0) alertBuilder.setIcon(iconRefId);

		//Crear alert y mostrarlo
		final AlertDialog alertDialog = alertBuilder.create();
		if (runnableOnAlertDismissed != null) {
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					runnableOnAlertDismissed.run();
				}
			});
		}
		alertDialog.show();
	}

	/**
	 * Message-only dialog whose single button cancels it.
	 */
	public void showStaticInfoDialog(final int textRefId) {
		AlertDialog.Builder alertBuilder = DialogUtils.getAlertBuilder(context);
		alertBuilder.setMessage(textRefId)
				.setCancelable(true)
				.setNegativeButton(R.string.common_accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		final AlertDialog infoDialog = alertBuilder.create();
		infoDialog.show();
	}

	public void showStaticInfoDialog(final CharSequence text) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(text)
				.setCancelable(true)
				.setNegativeButton(R.string.common_accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		final AlertDialog infoDialog = alertBuilder.create();
		infoDialog.show();
	}

	/**
	 * Prefers the configured terms URL, shown in the in-app web scene. When that string is empty,
	 * the bundled raw tos resource is read as UTF-8 and shown in a dialog rendered from HTML.
	 * Nothing is shown if the resource cannot be read.
	 */
	public void showTOS() {
		final String webTOS = getString(R.string.custom_url_terms);
		if (ValidationUtils.isNoEmpty(webTOS)) {
			gotoStaticWebScene(webTOS);
		} else {
			String tos = readRawText(R.raw.tos, "UTF-8");
			if (tos != null) {
				final Spanned textToShow = Html.fromHtml(tos);
				if (textToShow != null) showStaticInfoDialog(textToShow);
			}
		}
	}

	/**
	 * The location getters here answer false or null while no service is connected.
	 */
	public boolean isNetworkLocationEnabled() {
		return (service == null) ? false : service.isNetworkLocationEnabled();
	}

	public boolean isTrackingLocation() {
		return (service == null) ? false : service.isTrackingLocation();
	}

	public boolean isGPSEnabled() {
		return (service == null) ? false : service.isGPSEnabled();
	}

	public Location getLastLocation() {
		return (service == null) ? null : service.getLastLocation();
	}

	public boolean isLocationProviderEnabled() {
		final ControllerService srv = service;
		return (srv != null) ? srv.isLocationProviderEnabled() : false;
	}

	public boolean isAlertAboutDisabledLocationProvider() {
		return alertAboutDisabledLocationProvider;
	}

	public void setAlertAboutDisabledLocationProvider(boolean alertAboutDisabledLocationProvider) {
		this.alertAboutDisabledLocationProvider = alertAboutDisabledLocationProvider;
	}

	/**
	 * Good means a last location whose accuracy is under 40; Location.getAccuracy is a radius in
	 * metres, and exactly 40 fails. With no last location the result is false.
	 */
	public boolean hasGoodLocation() {
		final Location loc = getLastLocation();
		return (loc != null && loc.getAccuracy() < 40);
	}

	public void requestUILocationTracking() {
		if (service != null) service._startLocationTrackingFromUI();
	}

	public void stopUILocationTracking() {
		if (service != null) service._stopLocationTrackingFromUI();
	}

	/**
	 * Usage tracking goes through the service, and events are dropped silently while it is
	 * disconnected.
	 */
	public void trackUsageScene(String sceneName) {
		final ControllerService srv = service;
		if (srv != null) srv.trackUsageScene(sceneName);
	}

	public void trackUsageEvent(String eventName) {
		final ControllerService srv = service;
		if (srv != null) srv.trackUsageEvent(eventName);
	}

	public void trackUsageValidationErrorEvent(String patternName) {
		trackUsageEvent(USAGEEVENTTAG_VALIDATION_FAILED, USAGEEVENTPARAM_VALIDATION_FAILED_PATTERN, patternName);
	}

	public void trackUsageEvent(String eventName, String paramName, String paramValue) {
		final ControllerService srv = service;
		if (srv != null) srv.trackUsageEvent(eventName, paramName, paramValue);
	}

	public void trackUsageEvent(String eventName, String paramName1, String paramValue1, String paramName2, String paramValue2) {
		final ControllerService srv = service;
		if (srv != null) srv.trackUsageEvent(eventName, paramName1, paramValue1, paramName2, paramValue2);
	}

	/**
	 * Builds a geo: URI from the coordinates and opens it only if some app resolves it; otherwise
	 * the no-maps error toast is shown. Example: 40.4 and -3.7 give geo:40.4,-3.7.
	 */
	public void openMapsApp(double lat, double lon) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("geo:" + lat + "," + lon));
		if (isThereAnyReceiverForIntent(intent)) {
			context.startActivity(intent);
		} else {
			showToast(R.string.error_maps_noMapsAppFound, true, MSGTYPE_ERROR);
		}
	}


	/**
	 * Same as the overload above, with desc appended as the q query.
	 */
	public void openMapsApp(double lat, double lon, String desc) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("geo:" + lat + "," + lon + "?q=" + desc));
		if (isThereAnyReceiverForIntent(intent)) {
			context.startActivity(intent);
		} else {
			showToast(R.string.error_maps_noMapsAppFound, true, MSGTYPE_ERROR);
		}
	}

	public void openSystemLocationSettings() {
		Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		context.startActivity(callGPSSettingIntent);
	}

	/**
	 * Uses the google.navigation: scheme and pins the intent to one package, so only that app can
	 * take it; the receiver check then decides between launching it and showing the error toast.
	 */
	public void openNavigationApp(double lat, double lon) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lon));
		intent.setPackage("com.google.android.apps.maps");
		if (isThereAnyReceiverForIntent(intent)) {
			context.startActivity(intent);
		} else {
			showToast(R.string.error_maps_noMapsAppFound, true, MSGTYPE_ERROR);
		}
	}

	/**
	 * @return True or false depending of the availability of GooglePlayServicesClient
	 * @throws GooglePlayServicesNotAvailableException if GooglePlayServicesClient is not available but can be fixed in Play Store
	 */
	public boolean areGooglePlayServicesAvailable() throws GooglePlayServicesNotAvailableException {
		// There are three outcomes. A user-recoverable code is logged and thrown as
		// GooglePlayServicesNotAvailableException carrying the code; SUCCESS returns true; any
		// other code is logged and returns false.
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			Debug.e("GooglePlayServices userRecoverableError: " + resultCode);
			throw new GooglePlayServicesNotAvailableException(resultCode);
		} else if (resultCode == ConnectionResult.SUCCESS) {
			Debug.i("GooglePlayServices OK");
		} else {
			Debug.e("GooglePlayServices fatal error: " + resultCode);
		}
		return (resultCode == ConnectionResult.SUCCESS);
	}

	/**
	 * Needs both an activity that handles ACTION_RECOGNIZE_SPEECH and an internet connection.
	 */
	public boolean isVoiceInputAvailable() {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		return (activities != null && activities.size() > 0 && NetUtils.IsThereInternetConnection(context));
	}

	public void requestVoiceInput(boolean lookForNumbers, String prompt) {
		startVoiceRecognitionActivity(lookForNumbers, prompt, REQUEST_VOICE_INPUT);
	}

	/**
	 * Any result code other than RESULT_OK, cancellation included, reaches the scene as (false,
	 * null); on success the scene gets the EXTRA_RESULTS list of candidate phrases.
	 */
	private void _processVoiceInputResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			//Nos ha llegado alguna respuesta de voz. Se la pasaremos a las escenas para que decidan qué hacer con ella
			//Lo procesan y luego si quieren se lo pasan a otros
			if (currentScene != null) {
				currentScene.processVoiceInputResult(true, data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
			}
		} else {
			//Operación errónea o cancelada. Se lo tenemos que notificar a las clases
			if (currentScene != null) {
				currentScene.processVoiceInputResult(false, null);
			}
		}
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
	 * call.
	 */
	public void requestDialPhone(String phoneNumber) {
		String uri = "tel:" + phoneNumber;
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));
		context.startActivity(intent);

	}

	/**
	 * Convenience form that uses the common accept and cancel labels.
	 */
	public void askForConfirmation(int titleId, int messageId, final Runnable yesRunnable) {
		askForConfirmation(titleId, messageId, R.string.common_accept, R.string.common_cancel, yesRunnable);
	}

	/**
	 * The positive button gets its listener only after show(), because getButton returns the
	 * buttons only once the dialog is shown. Replacing the listener also stops the dialog from
	 * closing on its own. Taps less than 1000 ms after creation are ignored: a tap at 800 ms does
	 * nothing, and one at 1200 ms dismisses the dialog and runs yesRunnable.
	 */
	public void askForConfirmation(int titleId, int messageId, int yesBtnId, int cancelBtnId, final Runnable yesRunnable) {
		AlertDialog.Builder alertBuilder = DialogUtils.getAlertBuilder(context);
		alertBuilder.setTitle(titleId).setMessage(messageId);
		alertBuilder.setCancelable(true);
		alertBuilder.setIcon(R.drawable.ic_dialog_warn);
		alertBuilder.setNegativeButton(cancelBtnId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alertBuilder.setPositiveButton(yesBtnId, null);
		final AlertDialog alert = alertBuilder.create();

		final long creationTime = System.currentTimeMillis();
		alert.show();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Hemos de evitar problemas de doble-click, lo que hacemos es exigir que transcurra al menos 1s desde que se creó el diálogo para permitir aceptar
				if (System.currentTimeMillis() > creationTime + 1000) {
					alert.dismiss();
					yesRunnable.run();
				}
			}
		});
	}

	/**
	 * Variant with a custom view. After the same 1000 ms guard, the runnable receives the dialog
	 * and decides itself whether to dismiss it.
	 */
	public void askForConfirmation(int titleId, View contentView, int yesBtnId, int cancelBtnId, final DialogRunnable yesRunnable) {
		AlertDialog.Builder alertBuilder = DialogUtils.getAlertBuilder(context);
		alertBuilder.setTitle(titleId).setView(contentView);
		alertBuilder.setCancelable(true);
		alertBuilder.setNegativeButton(cancelBtnId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alertBuilder.setPositiveButton(yesBtnId, null);
		final AlertDialog alert = alertBuilder.create();

		final long creationTime = System.currentTimeMillis();
		alert.show();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Hemos de evitar problemas de doble-click, lo que hacemos es exigir que transcurra al menos 1s desde que se creó el diálogo para permitir aceptar
				if (System.currentTimeMillis() > creationTime + 1000) {
					//No puedo cerrar el diálogo antes ya que tengo en el proceso que decide si cerrar o no
					yesRunnable.run(alert);
				}
			}
		});
	}

	/**
	 * Not cancelable, so the user must press one of the buttons. Both buttons get listeners after
	 * show(). Cancel dismisses the dialog and runs cancelRunnable if one was given; confirm uses a
	 * shorter guard of 900 ms (1000 - 100), so a tap at 950 ms already confirms.
	 */
	public void askForConfirmation(int titleId, String message, String yesBtnText, String cancelBtnText, final Runnable yesRunnable, final Runnable cancelRunnable) {
		AlertDialog.Builder alertBuilder = DialogUtils.getAlertBuilder(context);
		alertBuilder.setTitle(titleId).setMessage(message);
		alertBuilder.setCancelable(false);
		alertBuilder.setIcon(R.drawable.ic_dialog_warn);
		alertBuilder.setNegativeButton(cancelBtnText, null);
		alertBuilder.setPositiveButton(yesBtnText, null);
		final AlertDialog alert = alertBuilder.create();

		final long creationTime = System.currentTimeMillis();
		alert.show();

		//Cancel
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert.dismiss();
				if (cancelRunnable != null) cancelRunnable.run();
			}
		});

		//OK
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Hemos de evitar problemas de doble-click, lo que hacemos es exigir que transcurra un tiempo mínimo desde que se creó el diálogo para permitir aceptar
				if (System.currentTimeMillis() > creationTime + (1000 - 100)) {
					alert.dismiss();
					yesRunnable.run();
				}
			}
		});
	}

	public AppCustomization getAppCustomization() {
		return AppCustomization.get(context);
	}

	public UICustomization getUICustomization() {
		return AppCustomization.get(context).getUICustomization();
	}

	public void gotoHome() {
		gotoHome(false);
	}

	/**
	 * With removeLastState true, the state being left is not pushed, so going back from home does
	 * not return to it.
	 */
	public void gotoHome(boolean removeLastState) {
		changeState(STATE_HOME, null, true, !removeLastState);
	}

	public void goToLogin(int parentSceneId) {
		final HashMap<String, Object> extras = new HashMap<String, Object>(1);
		extras.put(PARAM_LOGIN_PARENTSCENEID, parentSceneId);
		changeState(STATE_LOGIN, extras, true);
	}

	public void goToSignUpStart() {
		changeState(STATE_SIGNUP_1, null, true);
	}

	public void goToSignUp2Step() {
		changeState(STATE_SIGNUP_2, null, true);
	}

	public void goToSignUpConfirmationCodeStep() {
		changeState(STATE_SIGNUP_CODE, null, true);
	}

	public void goToUserProfile() {
		changeState(STATE_USERPROFILE, null, true);
	}

	public void gotoBasicBookingMap() {
		changeState(STATE_BASIC_BOOKINGMAP, null, true);
	}

	public void goToBookingConfirmation() {
		changeState(STATE_BOOKINGCONFIRMATION, null, true);
	}

	public void gotoEditPreBooking() {
		changeState(STATE_EDIT_PRE_BOOKING, null, true);
	}

	public void goToBookingListScene() {
		changeState(STATE_STD_BOOKINGLIST, null, true);
	}

	public void goToHistoricBookingListScene() {
		changeState(STATE_STD_HISTORICBOOKINGLIST, null, true);
	}

	/**
	 * The target comes from the UI customization, and nothing happens if it is already the current
	 * state. For booking details, the stack is cleared first, so only the state being left is
	 * pushed beneath the details. Any other target is entered after home, which pushes home
	 * beneath it.
	 */
	public void gotoBookingProcessEndedOK(Booking booking) {
		//Esto nos permitirá controlar a qué screen volvemos una vez se ha creado la reserva
		int sceneId = getUICustomization().getOnBookingProcessedOkTargetScene();
		//Si estamos ya en el destino, no proseguimos
		if (sceneId != state) {
			if (sceneId == STATE_STD_BOOKINGDETAILS) {
				//Limpiamos stack
				clearNavigationStack();
				gotoBookingDetails(booking);
			} else {
				gotoHome();
				changeState(sceneId, null, true);
			}
		}
	}

	/**
	 * The details state is never pushed when it is left, so going back from a screen opened from
	 * the details skips past them.
	 */
	public void gotoBookingDetails(final Booking booking) {
		final HashMap<String, Object> extras = new HashMap<String, Object>(1);
		extras.put(PARAM_BOOKINGDETAILS_BOOKING, booking);
		changeState(STATE_STD_BOOKINGDETAILS, extras, true);
	}

	public void gotoParkingBookingDetails(final ParkingBooking parkingBooking) {
		final HashMap<String, Object> extras = new HashMap<String, Object>(1);
		extras.put(PARAM_BOOKINGDETAILS_BOOKING, parkingBooking);
		changeState(STATE_STD_PARKINGBOOKINGDETAILS, extras, true);
	}

	/**
	 * A null listener is left out of the extras, and the scene then receives null.
	 */
	public void gotoStdPaymentMethods(StdPaymentMethodsScene.OnPaymentMethodSelectionListener listener) {
		final HashMap<String, Object> extras = new HashMap<String, Object>(1);
		if (listener != null) extras.put(PARAM_PM_SELECTIONLISTENER, listener);
		changeState(STATE_STD_PAYMENTMETHODS, extras, true);
	}

	public void gotoStdPaymentProfiles(StdPaymentProfilesScene.OnPaymentProfileSelectionListener listener, int selectionFilter) {
		final HashMap<String, Object> extras = new HashMap<String, Object>(2);
		if (listener != null) extras.put(PARAM_PP_SELECTIONLISTENER, listener);
		extras.put(PARAM_PP_SELECTIONFILTER, selectionFilter);
		changeState(STATE_STD_PAYMENTPROFILES, extras, true);
	}

	public void gotoEditPaymentProfile(PaymentProfile pp, StdPaymentProfilesScene.OnPaymentProfileSelectionListener listener, int selectionFilter) {
		final HashMap<String, Object> extras = new HashMap<String, Object>(3);
		extras.put(PARAM_PP_SELECTIONLISTENER, listener);
		extras.put(PARAM_PP_SELECTIONFILTER, selectionFilter);
		extras.put(PARAM_PP_PROFILE, pp);
		changeState(STATE_STD_EDITPAYMENTPROFILE, extras, true);
	}

	public void gotoEditBooking(Booking b) {
		final HashMap<String, Object> extras = new HashMap<String, Object>(1);
		extras.put(PARAM_BOOKINGDETAILS_BOOKING, b);
		changeState(STATE_STD_EDITBOOKING, extras, true);
	}

	public void gotoStdAddAuthorization() {
		changeState(STATE_STD_ADDAUTHORIZATION, null, true);
	}

	public void gotoStdAddCard(PaymentProfile pp) {
		final HashMap<String, Object> extras = new HashMap<String, Object>(1);
		extras.put(PARAM_PP_PROFILE, pp);
		changeState(STATE_STD_ADDCARD, extras, true);
	}

	public void gotoStdAddPaymentMethod() {
		changeState(STATE_STD_ADDPAYMENTMETHOD, null, true);
	}

	public void gotoStdSettings() {
		changeState(STATE_STD_SETTINGS, null, true);
	}

	public void gotoStdChangeUserPass() {
		changeState(STATE_STD_CHANGEPASS, null, true);
	}

	public void gotoStdFavAddresses() {
		changeState(STATE_STD_FAV_ADDRESSES, null, true);
	}

	/**
	 * All six values go into the map, nulls included; changeState supplies the defaults.
	 */
	public void gotoStdAddressSelector(String title, BookingAddress searchAddress, AddressSelectionListener addressSelectionListener, Location refLocation, boolean isDestination, long accountId) {
		final HashMap<String, Object> extras = new HashMap<String, Object>(3);
		extras.put(PARAM_ADDRESSSELECTOR_TITLE, title);
		extras.put(PARAM_ADDRESSSELECTOR_SEARCHADDRESS, searchAddress);
		extras.put(PARAM_ADDRESSSELECTOR_ADDRESSSELLISTENER, addressSelectionListener);
		extras.put(PARAM_ADDRESSSELECTOR_REF_LOCATION, refLocation);
		extras.put(PARAM_ADDRESSSELECTOR_ISDEST, isDestination);
		extras.put(PARAM_ADDRESSSELECTOR_IDPAYMENTACCOUNT, accountId);
		changeState(STATE_STD_ADDRESSSELECTOR, extras, true);
	}

	public void gotoStdHelp() {
		changeState(STATE_STD_HELP, null, true);
	}

	private void gotoStaticWebScene(String url) {
		final HashMap<String, Object> extras = new HashMap<String, Object>(1);
		extras.put(PARAM_WEB_URL, url);
		changeState(STATE_WEB, extras, true);
	}

	public void gotoBookingBreaksScene() {
		changeState(STATE_STD_BOOKING_BREAKS, null, true);
	}

	/**
	 * Opens the booking details, not the STATE_TAXITRACKING scene, and only for a non-null booking
	 * whose isAlive() is true.
	 */
	public void gotoTaxiTrackingScene(Booking booking) {
		if (booking != null && booking.isAlive()) {
			gotoBookingDetails(booking);
		}
	}

	public void gotoNewParkingBookingWeb() {
		changeState(STATE_STD_NEWPARKINGBOOKINGWEB, null, true);
	}

	public UIConfigManager getUiConfigManager() {
		return uiConfigManager;
	}

	public GeoCoderManager getGeoCoderManager() {
		final ControllerService srv = service;
		return (srv == null) ? null : srv.getGeoCoderManager();
	}

	public boolean hasPhone() {
		final ControllerService srv = service;
		return (srv == null) ? false : srv.hasPhone();
	}

	public RemoteFilesCache getRemoteFilesCache() {
		final ControllerService srv = service;
		return (srv == null) ? null : srv.getRemoteFilesCache();
	}

	/**
	 * Same as requestDialPhone plus FLAG_ACTIVITY_NEW_TASK, which Android requires when an
	 * activity is started from a context that is not an activity.
	 */
	public void dialPhone(String phoneNumber) throws Exception {
		Intent dialIntent = new Intent(Intent.ACTION_DIAL);
		dialIntent.setData(Uri.parse("tel:" + phoneNumber));
		dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialIntent);
	}

	//////////////////////////
	/// SERVICE METHODS
	//////////////////////////

	public User getCurrentUser() {
		// Null while the service is disconnected; isUserLoggedIn, isUserValidated and the
		// transition checks all read the user through this.
		final ControllerService srv = service;
		return (srv == null) ? null : srv.getCurrentUser();
	}

	public void updateCurrentUserData(final User user) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.updateCurrentUserData(user);
		}
	}

	public void setCurrentUserPassword(final String pass, final boolean setHashForIt) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.setCurrentUserPassword(pass, setHashForIt);
		}
	}

	/**
	 * These process wrappers hand the callback to the service and do nothing while it is
	 * disconnected, so in that case the callback is never called.
	 */
	public void processUserSignup(SignUpProcessCallback callback, Context context) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processUserSignup(callback, context);
		}
	}

	public void processResendUserValidationCode(RequestSendValidationCodeProcessCallback callback, Context context) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processResendUserValidationCode(callback, context);
		}
	}

	public void processResendAuthCode(ResendAuthCodeProcessCallback callback, Context context, String mobileNumber) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processResendAuthCode(callback, context, mobileNumber);
		}
	}

	public void processValidateUser(ValidateUserProcessCallback callback, Context context, String userValidationCode) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processValidateUser(callback, context, userValidationCode);
		}
	}

	public void processUserLogin(LoginProcessCallback callback, Context context, int userModel, String userId, String userPass, String locale, boolean remindMe) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processUserLogin(callback, context, userModel, userId, userPass, locale, remindMe);
		}
	}

	/**
	 * A user whose id is 0 counts as not logged in.
	 */
	public boolean isUserLoggedIn() {
		final User cu = getCurrentUser();
		return (cu != null && cu.getId() != 0);
	}

	public boolean isUserValidated() {
		final User cu = getCurrentUser();
		return (cu != null && cu.getId() != 0 && cu.isValidated());
	}

	/**
	 * bookingsSynchronized is reset only when a service exists.
	 */
	public void processUserLogout() {
		final ControllerService srv = service;
		if (srv != null) {
			bookingsSynchronized = false;
			srv.processUserLogout();
		}
		//Cuando se cierra sesión se limpia la pila de navegación
		_clearNavStack();
	}

	public void processUserPasswordRecovery(RecoverPasswordProcessCallback callback, Context context, String eMail) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processUserPasswordRecovery(callback, context, eMail);
		}
	}

	/**
	 * A null address id is sent to the service as an empty string.
	 */
	public void processUpdateUserData(UpdateUserDataProcessCallback callback, Context context, String name, String passengerAddressId, String passengerPhone, String passengerMobile, String user, String pass) {
		final ControllerService srv = service;
		if (srv != null) {
			if (passengerAddressId == null) passengerAddressId = "";
			srv.processUpdateUserData(callback, context, name, passengerAddressId, passengerPhone, passengerMobile, user, pass);
		}
	}

	public void processLinkAuthorization(LinkAuthorizationProcessCallback callback, Context context, String authorization) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processLinkAuthorization(callback, context, authorization);
		}
	}

	public void processEditPaymentProfile(PaymentProfile pp, ProfilePaymentMethod ppm, EditPaymentProfileCallback callback) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processEditPaymentProfile(callback, pp, ppm);
		}
	}

	public void processAddCard(AddCardProcessCallback callback, Context context, String cardHolderName, int cardType, int cardNumber, int cardCCV, String cardValidDate, PaymentProfile pp) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processAddCard(callback, context, cardHolderName, cardType, cardNumber, cardCCV, cardValidDate, pp);
		}
	}

	public void processRemoveCard(RemoveCardProcessCallback callback, CreditCard cc) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processRemoveCard(callback, context, cc);
		}
	}

	public void processGetBookingShareText(ShareBookingTextRequestCallback callback, Context context, Booking booking) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processGetBookingShareText(callback, context, booking);
		}
	}

	public void processPreCancelBooking(PreCancelBookingRequestCallback callback, Context context, Booking booking) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processPreCancelBooking(callback, context, booking);
		}
	}

	/**
	 * Resets addressToEditIsDestination to false before the service creates the booking; returns
	 * null while disconnected.
	 */
	public Booking startNewBooking() {
		final ControllerService srv = service;
		Booking b = null;
		if (srv != null) {
			setAddressToEditIsDestination(false);
			b = srv.createNewBooking();
		}
		return b;
	}

	/**
	 * Returns the service's answer for the given booking and keepPassenger flag, or false while
	 * disconnected.
	 */
	public boolean startNewBooking(Booking b, boolean keepPassenger) {
		final ControllerService srv = service;
		boolean bookingReused = false;
		if (srv != null) {
			setAddressToEditIsDestination(false);
			bookingReused = srv.createNewBooking(b, keepPassenger);
		}
		return bookingReused;
	}

	public Booking getCurrentBooking() {
		final ControllerService srv = service;
		return (srv == null) ? null : srv.getCurrentBooking();
	}

	public ArrayList<Booking> getLastBookings() {
		final ControllerService srv = service;
		return (srv == null) ? null : srv.getLastBookings();
	}

	private void getActiveBookings(FetchBookingsCallback callback) {
		if (service != null) {
			service.getActiveBookings(callback, false);
		}
	}

	private ArrayList<Booking> getCachedActiveBookings() {
		return (service == null) ? null : service.getCachedActiveBookings();
	}

	public ArrayList<Booking> getCachedHistoricBookings() {
		return (service == null) ? null : service.getCachedHistoricBookings();
	}

	public void getHistoryBookings(FetchBookingsCallback callback) {
		if (service != null) {
			service.getHistoryBookings(callback, false);
		}
	}

	public void removeBookingFromHistory(Booking booking) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.removeBookingFromHistory(booking);
		}
	}

	private ArrayList<ParkingBooking> getCachedActiveParkingBookings() {
		return (service == null) ? null : service.getCachedActiveParkingBookings();
	}

	public void refreshActiveParkingBookings() {
		if (service != null) {
			service.getActiveParkingBookings(null, true);
		}
	}

	private void getActiveParkingBookings(FetchParkingBookingsCallback callback) {
		if (service != null) {
			service.getActiveParkingBookings(callback, false);
		}
	}

	public void processPreBooking(PreBookingProcessCallback callback, Context context, boolean reusingLastBooking) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processPreBooking(callback, context, reusingLastBooking);
		}
	}

	public void processBooking(BookingProcessCallback callback, Context context) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processBooking(callback, context);
		}
	}

	public void processBookingEdition(Booking booking, EditBookingCallback callback) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processBookingEdition(callback, booking);
		}
	}

	/**
	 * Unlike most wrappers, a missing service is reported at once through the error callback with
	 * an empty message, so the caller's cancellation flow still ends.
	 */
	public void processCancelBooking(BookingCancellationProcessCallback callback, Context context, Booking booking, String cancellationReason) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processCancelBooking(callback, context, booking, cancellationReason);
		} else {
			callback.onBookingCancellationError("");
		}
	}

	/**
	 * Same immediate error path as for cab bookings, with the booking passed back.
	 */
	public void processCancelParkingBooking(ParkingBookingCancellationProcessCallback callback, Context context, ParkingBooking booking, String cancellationReason) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processCancelParkingBooking(callback, context, booking, cancellationReason);
		} else {
			callback.onParkingBookingCancellationError(booking, "");
		}
	}

	public void processSyncBookings(SyncBookingsProcessCallback callback, Context context) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processSyncBookings(callback, context);
		}
	}

	public void processSyncActiveBookings(SyncBookingsProcessCallback callback, Context context) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processSyncActiveBookings(callback, context);
		}
	}

	public void processSyncHistoricBookings(SyncBookingsProcessCallback callback, Context context) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.processSyncHistoricBookings(callback, context);
		}
	}

	/**
	 * Returns null, not an empty array, while disconnected; search failures reach the caller as
	 * exceptions.
	 */
	public GeoCoderResultEntry[] searchBookingClientPOIs(double loc_lat, double loc_lon, String txt, boolean includePOIs, long cacheValidMillis) throws Exception {
		final ControllerService srv = service;
		if (srv != null) {
			return srv.searchBookingClientPOIs(context, loc_lat, loc_lon, txt, includePOIs, cacheValidMillis);
		} else {
			return null;
		}
	}

	public GeoCoderResult searchFoursquareLocations(double loc_lat, double loc_lon, String txt) throws Exception {
		if (service != null) {
			return getGeoCoderManager().searchFoursquarePOIs(loc_lat, loc_lon, txt);
		} else {
			return null;
		}
	}

	/**
	 * The favourite-address wrappers answer null or false, or do nothing, while disconnected.
	 */
	public void removeFavoriteAddress(String title) {
		final ControllerService srv = service;
		if (srv != null) srv.removeFavoriteAddress(title);
	}

	public ArrayList<BookingAddress> getFavoriteAddress(String query) {
		final ControllerService srv = service;
		return (srv != null) ? srv.getFavoriteAddress(query) : null;
	}

	public BookingAddress isFavoriteAddress(BookingAddress address) {
		final ControllerService srv = service;
		return (srv != null) ? srv.isFavoriteAddress(address) : null;
	}

	public boolean existsFavoriteAddress(String title, BookingAddress address) {
		final ControllerService srv = service;
		return (srv != null) ? srv.existsFavoriteAddress(title, address) : false;
	}

	public void addNewFavoriteAddress(BookingAddress address) {
		final ControllerService srv = service;
		if (srv != null) srv.addNewFavoriteAddress(address);
	}

	public void saveFavoriteAddresses() {
		final ControllerService srv = service;
		if (srv != null) srv.saveFavoriteAddresses();
	}

	public FavAddress[] getFavAddress(String query) {
		final ControllerService srv = service;
		return (srv != null) ? srv.getFavAddress(query) : null;
	}

	public boolean existsFavAddress(String title, GeoCoderResultEntry addressEntry) {
		final ControllerService srv = service;
		return (srv != null) ? srv.existsFavAddress(title, addressEntry) : false;
	}

	/**
	 * Tracks the feedback scene only when a URL is configured, then opens that URL outside the
	 * app.
	 */
	public void openWeb_Feedback() {
		String url = getString(R.string.custom_url_feedback);
		if (ValidationUtils.isNoEmpty(url)) {
			trackUsageScene(SCENETAG_FEEDBACK);
			openWeb(url);
		}
	}

	/**
	 * Any failure to start the viewer, such as no app for the URI, is logged and swallowed.
	 */
	public void openWeb(String webURL) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(webURL));
			startActivity(intent);
		} catch (Exception e) {
			Debug.e("Error opening URL", e);
		}
	}

	public void openWeb(int urlStringId) {
		String url = getString(urlStringId);
		if (ValidationUtils.isNoEmpty(url)) openWeb(url);
	}

	public void openWeb_FAQ() {
		String url = getString(R.string.custom_url_faq);
		if (ValidationUtils.isNoEmpty(url)) {
			trackUsageScene(SCENETAG_FAQ);
			openWeb(url);
		}
	}

	public void openWeb_CompanyWeb() {
		openWeb(R.string.custom_url_web);
	}

	public void openWeb_SupportedCities() {
		openWeb(R.string.custom_url_cities);
	}

	public void openWeb_PickupSpots() {
		openWeb(R.string.custom_url_pickup_spots);
	}

	/**
	 * EXTRA_EMAIL takes an array of addresses; a null subject or body is left out of the intent.
	 */
	public void openExtApp_ComposeEmail(String address, String subject, String defaultBody) {
		/* Create the Intent */
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		/* Fill it with Data */
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
		if (subject != null) emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		if (defaultBody != null) emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, defaultBody);

		startActivity(emailIntent);
	}

	public void openExtApp_ComposeSupportEmail() {
		final String email = getString(R.string.custom_email_support);
		if (ValidationUtils.isNoEmpty(email)) openExtApp_ComposeEmail(email, null, null);
	}

	public void playSound_BookingUpdated() {
		soundManager.playSound(0);
	}

	public void playSound_MessageReceived() {
		soundManager.playSound(0);
	}

	public void setAddressToEditIsDestination(final boolean isDest) {
		this.addressToEditIsDestination = isDest;
	}

	public boolean isAddressToEditIsDestination() {
		return this.addressToEditIsDestination;
	}

	public void setBookingsSynchronized(boolean bookingsSynchronized) {
		this.bookingsSynchronized = bookingsSynchronized;
	}

	public boolean areBookingsSynchronized() {
		return bookingsSynchronized;
	}

	/**
	 * True when the booking carries at least one break; the booking must not be null.
	 */
	public boolean hasToFillBookingBreaks(Booking booking) {
		final BookingBreak[] bbreaks = booking.getBookingBreaks();
		return (bbreaks != null && bbreaks.length > 0);
	}

	/**
	 * Nothing happens, callback included, unless the customization enables taxi tracking and the
	 * service is connected.
	 */
	public void requestTaxiLocation(Booking booking, TrackingTaxiCallback trackingTaxiCallback) {
		if (getAppCustomization().isEnableTaxiTracking()) {
			final ControllerService srv = service;
			if (srv != null) {
				srv.requestTaxiLocation(booking, trackingTaxiCallback);
			}
		}
	}

	public void requestETA(double fromLat, double fromLon, double toLat, double toLon, ETACallback callback) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.requestETA(fromLat, fromLon, toLat, toLon, callback);
		}
	}

	public boolean isTaxiTrackingAvailable(Booking b) {
		final ControllerService srv = service;
		return (srv == null) ? false : srv.isTaxiTrackingAvailable(b);
	}

	public void syncBooking(Booking booking) throws Exception {
		final ControllerService srv = service;
		if (srv != null) {
			srv.syncBooking(booking);
		}
	}

	public boolean isDestinationRequired(Booking b) {
		return getAppCustomization().isDestinationRequired(b);
	}

	/**
	 * True when the booking needs a destination or the customization always asks for one.
	 */
	public boolean askForDestination(Booking b) {
		return (isDestinationRequired(b) || getAppCustomization().askAlwaysForDestination());
	}

	public void requestSharedCompatibleBookings(SharedCompatibleBookingsCallback callback, Booking booking) {
		final ControllerService srv = service;
		if (srv != null) {
			srv.requestSharedCompatibleBookings(callback, booking);
		}
	}

	/**
	 * The body arguments are, in order: passenger name, current user's name, formatted pickup date
	 * and time, pickup description and destination description, the last two empty when missing. A
	 * current user is required because its name is read directly. The mail goes to the booking's
	 * passenger email through a share chooser.
	 */
	public void sendShareRequestEmail(Booking b) {
		final User _cu = getCurrentUser();
		final String subject = getString(R.string.requestsharebooking_subject);
		final String message = getContext().getString(R.string.requestsharebooking_body, b.getPassengerName(),
				_cu.getName() //usuario conectado
				, _getBookingDisplayPickupDatetime(b)
				, (b.getPickup() != null && b.getPickup().getDesc() != null) ? b.getPickup().getDesc() : ""
				, (b.getDestination() != null && b.getDestination().getDesc() != null) ? b.getDestination().getDesc() : ""
		);
		getShareIntentBuilder(subject, message, new String[]{b.getPassengerEmail()}).startChooser();
	}

	/**
	 * Formats the server pickup timestamp in the server pickup time zone rather than the device's
	 * default zone: the date with the localized long-date pattern, then a 24-hour time, such as
	 * 14:05.
	 */
	private String _getBookingDisplayPickupDatetime(Booking b) {
		Calendar c = GregorianCalendar.getInstance(b.getServerPickupTimezone());
		c.setTimeInMillis(b.getServerPickupTS());
		final StringBuilder ds = new StringBuilder();
		ds.append(String.format(getString(R.string.common_dateformat_date_long), c));
		ds.append(" ").append(String.format("%1$tH:%1$tM", c));
		return ds.toString();
	}

	/**
	 * The source list depends on useBookingsAPIV2: the cached active list or the last bookings.
	 * Only alive cab bookings count, while every cached parking booking is added. Example: 3 cab
	 * bookings with 2 alive, plus 1 parking booking, give 3.
	 */
	public int getCountActiveBookings() {
		final ArrayList<Booking> nextBookings = (getAppCustomization().useBookingsAPIV2()) ? getCachedActiveBookings() : getLastBookings();
		int count = 0;
		if (nextBookings != null && nextBookings.size() > 0) {
			for (Booking b : nextBookings) {
				if (b.isAlive()) count++;
			}
		}

		//Parking
		final ArrayList<ParkingBooking> nextParkingBookings = getCachedActiveParkingBookings();
		if (nextParkingBookings != null) count += nextParkingBookings.size();
		return count;
	}

	/**
	 * Picks the alive booking with the smallest server pickup timestamp; on a tie the earlier one
	 * in the list is kept. Returns null when no booking is alive.
	 */
	public Booking getNextBooking() {
		final ArrayList<Booking> nextBookings = (getAppCustomization().useBookingsAPIV2()) ? getCachedActiveBookings() : getLastBookings();
		Booking nextBooking = null;
		if (nextBookings != null && nextBookings.size() > 0) {
			for (Booking b : nextBookings) {
				if (b.isAlive()) {
					if (nextBooking == null || nextBooking.getServerPickupTS() > b.getServerPickupTS()) {
						nextBooking = b;
					}
				}
			}
		}
		return nextBooking;
	}

	/**
	 * The chooser is titled with the common share label; subject and recipients are set only when
	 * given, and the type is text/plain.
	 */
	public ShareCompat.IntentBuilder getShareIntentBuilder(String subject, String message, String[] emails) {
		final ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(getActivity());
		intentBuilder.setChooserTitle(getString(R.string.common_share));
		intentBuilder.setText(message);
		if (subject != null) intentBuilder.setSubject(subject);
		if (emails != null) intentBuilder.setEmailTo(emails);
		intentBuilder.setType("text/plain");
		return intentBuilder;
	}

	/**
	 * containedString is matched against lower-cased package and activity names, so it must itself
	 * be lower case to match. The first match pins the intent's package and starts it; when
	 * nothing matches, nothing starts and false is returned.
	 */
	public boolean shareWithTargetApp(Intent sharingIntent, String containedString) {
		PackageManager pm = context.getPackageManager();
		boolean shared = false;
		List<ResolveInfo> list = pm.queryIntentActivities(sharingIntent, 0);
		if (!list.isEmpty()) {
			for (ResolveInfo resInfo : list) {
				if (resInfo.activityInfo.packageName.toLowerCase().contains(containedString) || resInfo.activityInfo.name.toLowerCase().contains(containedString)) {
					sharingIntent.setPackage(resInfo.activityInfo.packageName);
					shared = true;
					break;
				}
			}
			if (shared) {
				startActivity(sharingIntent);
			}
		}
		return shared;
	}

	public IntercomManager getIntercomManager() {
		return (service == null) ? null : service.getIntercomManager();
	}

	public void addToBookingBreakLastValues(ArrayList<String> r) {
		if (service != null) service.addToBookingBreakLastValues(r);
	}

	public ArrayList<String> getBookingBreaksLastValues() {
		return (service != null) ? service.getBookingBreaksLastValues() : null;
	}

	/**
	 * API level 14 is where the calendar insert intent used by addToCalendar became available.
	 */
	public boolean isCalendarAPISuported() {
		return Build.VERSION.SDK_INT >= 14;
	}

	/**
	 * Builds an ACTION_INSERT event with the given start and an end of start + durationMillis (3
	 * 600 000 ms gives one hour), the calendar's time zone id and the address as location;
	 * customAppPackage carries this app's package name. Does nothing below API 14.
	 */
	@SuppressLint("InlinedApi")
	public void addToCalendar(Calendar cal, String title, long durationMillis, String address) {
		if (isCalendarAPISuported()) {
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("beginTime", cal.getTimeInMillis());
			intent.putExtra("allDay", false);
			intent.putExtra("endTime", cal.getTimeInMillis() + durationMillis);
			intent.putExtra("title", title);
			intent.putExtra("eventTimezone", cal.getTimeZone().getID());
			intent.putExtra("eventLocation", address);

			//Custom app key
			intent.putExtra("customAppPackage", context.getApplicationInfo().packageName);

			startActivity(intent);
		}
	}

	/**
	 * On the UI thread shows either the library's error dialog for the code, with request code 0,
	 * or only an error toast.
	 */
	@Override
	public void onPlayServicesError(final int resultCode, final boolean showErrorDialog) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (showErrorDialog) {
					GoogleApiAvailability api = GoogleApiAvailability.getInstance();
					api.getErrorDialog(getActivity(), resultCode, 0).show();
				} else {
					showToast(R.string.notifications_errorConnectingToPlayServices, true, MSGTYPE_ERROR);
				}
			}
		});
	}

	/**
	 * Below the minimum version code the update is required, below the current one it is optional,
	 * otherwise no dialog appears. Example: with minimum 10 and current 12, an app at version 11
	 * gets the optional dialog.
	 */
	@Override
	public void onAppUpdateAvailable(final AppAvailableVersions avs, final int appVersionCode) {
		if (avs != null) {
			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (appVersionCode < avs.getMinVersionCode()) {
						_showAvailableAppUpdateDialog(true);
					} else if (appVersionCode < avs.getCurrentVersionCode()) {
						_showAvailableAppUpdateDialog(false);
					}
				}
			});
		}
	}

	/**
	 * A required update swaps in the required text and icon, cannot be cancelled and has no later
	 * button. An optional one is cancelable and offers both buttons.
	 */
	private void _showAvailableAppUpdateDialog(boolean required) {
		//Mostrar diálogo
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		final TextView msg = (TextView) inflateView(R.layout.dlg_updateapp);
		if (required) {
			msg.setText(R.string.updateApp_updateRequired);
			msg.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_dialog_updaterequired, 0, 0);
		}
		dialog.setView(msg);
		if (!required) {
			dialog.setCancelable(true);
		} else {
			dialog.setCancelable(false);
		}
		dialog.setPositiveButton(R.string.updateApp_updateNow, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openAppInfoMarketPage();
			}
		});
		if (!required) {
			dialog.setNegativeButton(R.string.updateApp_updateLater, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		final AlertDialog alertDialog = dialog.create();
		//Permitir al usuario cerrar el diálogo tras varias pulsaciones de atrás para no quedar atrapado en él
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Counts only back-key releases. The first three return false and fall through to
				// the dialog's own handling; the fourth pushes the counter past 3 and dismisses
				// the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					//Usuario quiere salir del diálogo
					skipRequiredUpdateCounter++;
					if (skipRequiredUpdateCounter > 3) {
						dialog.dismiss();
						return true;
					}
				}
				return false;
			}
		});

		alertDialog.show();
	}

	/**
	 * Opens the store details page for this app's package name through ACTION_VIEW.
	 */
	public void openAppInfoMarketPage() {
		final String strAppLink = "https://play.google.com/store/apps/details?id=" + getContext().getApplicationInfo().packageName;
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strAppLink));
		context.startActivity(intent);
	}

	public ArrayList<String> getRecentlyUsedSearchableBBreaksValues(final String bookingBreakName, final String filter) {
		final ControllerService srv = service;
		if (srv != null) {
			return srv.getRecentlyUsedSearchableBBreaksValues(bookingBreakName, filter);
		}
		return null;
	}

	public void addRecentlyUsedSearchableBBreaksValue(String bookingBreakName, String value) {
		final ControllerService srv = service;
		if (srv != null) srv.addRecentlyUsedSearchableBBreaksValue(bookingBreakName, value);
	}

	public void removeRecentlyUsedSearchableBBreaksValue(String bookingBreakName, String value) {
		final ControllerService srv = service;
		if (srv != null) srv.removeRecentlyUsedSearchableBBreaksValue(bookingBreakName, value);
	}

	public BookingBreakSearchableValue[] searchBookingBreakValues(BookingBreak bb, String text, boolean includeRecent) throws Exception {
		final ControllerService srv = service;
		if (srv != null) return srv.searchBookingBreakValues(bb, text, includeRecent);
		return null;
	}

	/**
	 * Builds the menu from the cached bookings right away and requests fresh lists in the
	 * background. Each callback turns the refreshing indicator off and repaints the menu only when
	 * its list is fresh. The order is: active bookings, or a placeholder when there are none;
	 * new-booking actions according to the user's flags; history, a separator and settings for
	 * logged-in users; help last, with a separator before it only when other entries exist.
	 */
	public LinkedList<NavigationMenuAction> getNavigationMenuOptions() {
		final LinkedList<NavigationMenuAction> actions = new LinkedList<NavigationMenuAction>();

		//VAR BASE
		final boolean isUserLoggedIn = isUserLoggedIn();
		final User _cu = getCurrentUser();
		if (isUserLoggedIn && _cu != null) {
			final ArrayList<AbstractBooking> activeBookings = new ArrayList<AbstractBooking>(4);

			//1.1. Active cab bookings
			final ArrayList<Booking> cachedActiveBookings = getCachedActiveBookings();
			navMenuController.setRefreshing(true);
			getActiveBookings(new FetchBookingsCallback() {
				@Override
				public void onListBookings(ArrayList<Booking> bookings, final boolean isFreshList) {
					runOnUIThread(new Runnable() {
						@Override
						public void run() {
							navMenuController.setRefreshing(false);
							if (isFreshList) {
								//Refrescar el menú
								navMenuController.repaint();
							}
						}
					});
				}
			});
			// The cached list is used as it stands; a fresh result appears only after its callback
			// repaints the menu.
			if (cachedActiveBookings != null && cachedActiveBookings.size() > 0) activeBookings.addAll(cachedActiveBookings);

			//1.2. Active parking bookings
			if (_cu.isEnableParkingBookings()) {
				final ArrayList<ParkingBooking> cachedActivePBookings = getCachedActiveParkingBookings();
				getActiveParkingBookings(new FetchParkingBookingsCallback() {
					@Override
					public void onListParkingBookings(ArrayList<ParkingBooking> bookings, final boolean isFreshList) {
						runOnUIThread(new Runnable() {
							@Override
							public void run() {
								navMenuController.setRefreshing(false);
								if (isFreshList) {
									//Refrescar el menú
									navMenuController.repaint();
								}
							}
						});
					}
				});
				if (cachedActivePBookings != null && cachedActivePBookings.size() > 0) activeBookings.addAll(cachedActivePBookings);
			}

			//1.3. Montar secciones según tipo de reserva
			if (activeBookings.size() > 0) {
				//Si hay más de 1 ordenar por fecha de recogida
				if (activeBookings.size() > 1) {
					// Cab and parking bookings are sorted together in one list.
					Collections.sort(activeBookings, new AbstractBookingDateComparator());
				}
				// An AbstractBooking that is neither a Booking nor a ParkingBooking gets no entry.
				for (AbstractBooking b : activeBookings) {
					//Ahora ya sólo agregamos...
					if (b instanceof Booking) {
						actions.add(new ActiveBookingNavMenuAction(this, (Booking) b));
					} else if (b instanceof ParkingBooking) {
						actions.add(new ActiveParkingBookingNavMenuAction(this, (ParkingBooking) b));
					}
				}
			}

			//1.4 Si no hay reservas activas...
			if (actions.size() == 0) {
				actions.add(new BookingsPlaceholderNavMenuAction(this));
			}

			//1.5 Nueva reserva
			if (_cu.isEnableCabBookings()) {
				// With both cab and parking enabled, the cab-specific action sits next to the
				// parking one; with cab only, the generic new-booking action is used.
				if (_cu.isEnableParkingBookings()) {
					actions.add(new NewCabBookingNavMenuAction(this));
				} else {
					actions.add(new NewBookingNavMenuAction(this));
				}
			}
			if (_cu.isEnableParkingBookings()) {
				actions.add(new NewParkingBookingNavMenuAction(this));
			}
		}

		//2. Opciones de menú mostradas si se está logado
		if (isUserLoggedIn) {

			//2.1. Rides history
			actions.add(new NavigationMenuAction(this, getString(R.string.settings_bookinghistory), getContext().getResources().getDrawable(R.drawable.ic_history), new NavMenuRunnable() {
				@Override
				public void run(TakseeUIController parentController) {
					parentController.goToHistoricBookingListScene();
				}
			}));

			//2.2. Separador
			actions.add(new NavMenuSeparator());

			//2.3. Settings
			actions.add(new NavigationMenuAction(this, getString(R.string.settings_title), getContext().getResources().getDrawable(R.drawable.ic_settings), new NavMenuRunnable() {
				@Override
				public void run(TakseeUIController parentController) {
					parentController.gotoStdSettings();
				}
			}));
		}

		//3. Opciones adicionales de menú
		//Help
		if (getUICustomization().isEnableHelpOnMenu()) {
			if (actions.size() > 0) actions.add(new NavMenuSeparator());
			actions.add(new NavigationMenuAction(this, getString(R.string.navmenu_help), getContext().getResources().getDrawable(R.drawable.ic_help2), new NavMenuRunnable() {
				@Override
				public void run(TakseeUIController parentController) {
					parentController.getUICustomization().showCustomHelp(parentController);
				}
			}));
		}
		return actions;
	}

	public void _restoreCurrentBooking(Booking pBooking) {
		if (service != null) service._restoreCurrentBooking(pBooking);
	}

	public void openNavMenu() {
		navMenuController.openMenu();
	}

	public void closeNavMenu() {
		navMenuController.closeMenu();
	}

	public void processChangeUserPassword(ChangeUserPasswordProcessCallback callback, Context context, String oldPass, String newPass) {
		service.processChangeUserPassword(callback, context, oldPass, newPass);
	}

	public void processRemoveFavAddress(RemoveFavAddressProcessCallback callback, FavAddress address) {
		service.processRemoveFavAddress(callback, context, address);
	}

	public void processAddNewFavAddress(AddFavAddressProcessCallback callback, FavAddress address) {
		service.processAddFavAddress(callback, context, address);
	}

	public ArrayList<BookingAddress> getRecentlyUsedAddresses(String filterText) {
		return (service == null) ? null : service.getRecentlyUsedAddresses(filterText);
	}

	/**
	 * The crash text can be shared through the chooser with the subject Crash, or the dialog can
	 * be dismissed.
	 */
	@Override
	protected void _showCrash(final String crashError) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(crashError)
				.setCancelable(true)
				.setTitle("Ooops!!!")
				.setIcon(R.drawable.ic_dialog_error)
				.setPositiveButton(R.string.common_share, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getShareIntentBuilder("Crash", crashError, null).startChooser();
					}
				})
				.setNegativeButton(R.string.common_accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		final AlertDialog infoDialog = alertBuilder.create();
		infoDialog.show();
	}

	/**
	 * Refreshes the remote user data on an AsyncUtils thread when a service is connected.
	 */
	public void _refreshUserInBackground() {
		if (service != null) AsyncUtils.execute(new Runnable() {
			@Override
			public void run() {
				service._refreshRemoteUserData();
			}
		});
	}

	/**
	 * Shows the confirmation toast first, then follows the navigation of
	 * gotoBookingProcessEndedOK.
	 */
	public void onNewBookingConfirmedOK(final Booking newBooking) {
		//Lanzar reserva realizada ok
		showToast(R.string.bookingconfirm_bookingConfirmed_title, true, MSGTYPE_INFO_OK);
		gotoBookingProcessEndedOK(newBooking);
	}

	/**
	 * Returns null unless the parking base URI is configured, there is a session token and some
	 * payment profile allows parking. The first such profile is used, because the loop stops once
	 * ppId is non-zero. The query parameters are URL-encoded as UTF-8 onto the base plus the
	 * new-booking URI; an encoding failure is logged and gives null.
	 */
	public String getNewParkingBookingURL(boolean forWeb) {
		final String baseURI = getString(R.string.tBookingClient_parkingWeb_baseURI);
		if (ValidationUtils.isNoEmpty(baseURI)) {
			String url = baseURI;
			url += getString(R.string.tBookingClient_parkingWeb_newBookingURI);

			//Params
			//Paymentprofile
			final User _cu = getCurrentUser();
			long ppId = 0;
			if (_cu != null) {
				final PaymentProfile[] pProfiles = _cu.getPaymentProfiles();
				if (pProfiles != null && pProfiles.length > 0) {
					for (int i = 0; ppId == 0 && i < pProfiles.length; i++) {
						if (pProfiles[i].isEnableParkingBooking()) ppId = pProfiles[i].getId();
					}
				}
			}
			final String sessionToken = (service != null) ? service.getCurrentUserAPIAuthToken() : null;
			if (sessionToken != null && ppId > 0) {
				ArrayList<NameValuePair> params = new ArrayList<>(4);
				params.add(new NameValuePair("t", sessionToken));
				params.add(new NameValuePair("p", Long.toString(ppId)));
				if (forWeb) params.add(new NameValuePair("webview", "true"));
				final Location lastLocation = getLastLocation();
				if (lastLocation != null) {
					// Latitude and longitude both 0 are treated as no location, and neither
					// parameter is added.
					if (lastLocation.getLatitude() != 0 || lastLocation.getLongitude() != 0) {
						params.add(new NameValuePair("lat", Double.toString(lastLocation.getLatitude())));
						params.add(new NameValuePair("lon", Double.toString(lastLocation.getLongitude())));
					}
				}
				//Params --> transformamos a URL
				try {
					return URLEncodedUtils.encodeURL(url, params, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Debug.e("Error preparing new parking booking uri", e);
				}
			}
		}
		return null;
	}

	/**
	 * Requests the URL for an outside browser (forWeb false) and does nothing when it is null or
	 * empty.
	 */
	public void openNewParkingBookingURL() {
		final String url = getNewParkingBookingURL(false);
		if (ValidationUtils.isNoEmpty(url)) openWeb(url);
	}

	public void processRequestCallFromDriver(RequestCallFromDriverCallback callback, Booking booking) {
		if (service != null) {
			service.processRequestCallFromDriver(getContext(), callback, booking);
		} else {
			callback.onRequestCallFromDriverError(null);
		}
	}

	/**
	 * Hashes the entered password with the customization's scheme and compares it with the stored
	 * hash; returns false while disconnected.
	 */
	public boolean checkUserPass(String userPass) {
		if (service != null) {
			final String passHashedToCheck = AppCustomization.get(getContext()).calculatePassHash(userPass);
			return ComparationUtils.equalStrings(passHashedToCheck, service._getCurrentUserPassword());
		}
		return false;
	}

	/**
	 * States that onAppReady does not rebuild once the service is ready; every other state,
	 * unknown values included, counts as repaintable.
	 */
	private boolean _isRepaintableScene(int currentState) {
		switch (currentState) {
			case STATE_INITIALIZING:
			case STATE_LOGIN:
			case STATE_SIGNUP_1:
			case STATE_SIGNUP_2:
			case STATE_STD_ADDAUTHORIZATION:
			case STATE_STD_ADDCARD:
			case STATE_STD_ADDPAYMENTMETHOD:
			case STATE_STD_CHANGEPASS:
			case STATE_STD_HELP:
			case STATE_STD_NEWPARKINGBOOKINGWEB:
			case STATE_STD_SETTINGS:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Receives the state being left, since changeState passes this.state. Returns true only when a
	 * push is wanted and that state is not one of those never kept on the stack. Example: going
	 * from details to booking edit pushes nothing, so going back from the edit screen reaches
	 * whatever came before the details.
	 */
	private boolean _shouldTryToPushStateInStack(int newState, boolean pushStateInStack) {
		//Estados que no se deben poner en el stack: inicialización, edición de pre-reserva,
		//siguiente reserva, detalles de reserva y edición de reserva
		return (pushStateInStack && newState != STATE_INITIALIZING && newState != STATE_EDIT_PRE_BOOKING && newState != STATE_NEXT_BOOKING_DETAILS && newState != STATE_STD_BOOKINGDETAILS
				&& newState != STATE_STD_EDITBOOKING);
	}

	@Override
	public void appStartedFromExternalIntent(Intent intent) {
	}
}
