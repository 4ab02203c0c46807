/*
 * Runs the client side of an online game profile service: it reads server URLs and feature
 * switches from localized settings, builds form-encoded requests, sends them over HTTP and parses
 * binary replies. A call normally goes requestStream, then requestStreamRetry, then
 * requestStreamWithSession, then sendRequest; the retry loop logs in or registers through a
 * credential dialog when needed and reacts to server error codes. Replies read through
 * requestStreamWithSession start with an int status, where non-zero becomes a GameException, and
 * many end with a UTF list of key:value params that applyResponse stores. Static fields hold
 * settings shared by all instances and are set by initialize under sessionLock. dispatch maps
 * numeric action types onto the fetch and upload operations.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ErrorMessages extends Achievements {
	/**
	 * Gives -1 when the persisted logged-in flag is off or no user id has been stored.
	 */
	public final int getUserId() {
		int ret = -1;
		if(isLoggedIn())
			ret = getInt(userIdKey, -1);
		return ret ;
	}
	
	/**
	 * Tests bits of featureFlags; with flags 6 (2|4), hasFeature(4) is true and hasFeature(1) is
	 * false.
	 */
	public final static boolean hasFeature(long flag){
		return (featureFlags & flag) != 0;
	}
	
	public final static boolean isReady(){
		return sessionReady;
	}
	
	protected abstract void onResult(String cmd, String msg, String type, String param);
	
	/**
	 * Clears every feature bit and sessionReady; initialize calls it first, and again when mode 2
	 * is configured without preset credentials.
	 */
	public final static void resetFeatures(){
		featureFlags    = 0;
		sessionReady    = false;
	}
	private final static byte[]    EMPTY_BYTES         = {};
	
	private final static String EMPTY_STRING           = new String(EMPTY_BYTES);
	private final static String presetLoginKey         = EMPTY_STRING + "";
	private final static String presetPasswordKey      = EMPTY_STRING + "";
	private final static String urlBaseKey             = EMPTY_STRING + "";
	private final static String urlUsers               = EMPTY_STRING + "url_users";
	private final static String urlSess                = EMPTY_STRING + "url_sess";
	private final static String urlAchievementsKey     = EMPTY_STRING + "";
	private final static String urlAccountKey          = EMPTY_STRING + "";
	private final static String urlRecordsKey          = EMPTY_STRING + "";
	private final static String urlChLogin             = EMPTY_STRING + "url_ch_login";
	private final static String systemKey              = EMPTY_STRING + "";
	private final static String infoKey                = EMPTY_STRING + "info";
	private final static String editPassKey            = EMPTY_STRING + "edpass";
	private final static String achievementsFlagKey    = EMPTY_STRING + "";
	private final static String recordsFlagKey         = EMPTY_STRING + "";
	private final static String blobsFlagKey           = EMPTY_STRING + "";
	private final static String saveFlagKey            = EMPTY_STRING + "";
	private final static String smsKey                 = EMPTY_STRING + "sms";
	private final static String olcrdKey               = EMPTY_STRING + "olcrd";
	private final static String modeKey                = EMPTY_STRING + "mode";
	private final static String getKey                 = EMPTY_STRING + "get";
	private final static String sessionReadyKey        = EMPTY_STRING + "";
	private final static String loginKey               = EMPTY_STRING + new String(NetworkUtil.decodeString(EMPTY_BYTES, true));
	private final static String loggedInKey            = EMPTY_STRING + new String(NetworkUtil.decodeString(EMPTY_BYTES, true));
	private final static String passwordKey            = EMPTY_STRING + new String(NetworkUtil.decodeString(EMPTY_BYTES, true));
	private final static String emailKey               = EMPTY_STRING + new String(NetworkUtil.decodeString(EMPTY_BYTES, true));
	private final static String phoneKey               = EMPTY_STRING + new String(NetworkUtil.decodeString(EMPTY_BYTES, true));
	private final static String accountKey             = EMPTY_STRING + new String(NetworkUtil.decodeString(EMPTY_BYTES, true));
	private final static String userIdKey              = EMPTY_STRING + new String(NetworkUtil.decodeString(EMPTY_BYTES, true));
	// action markers are compared by identity, so each one is a distinct array
	private final static byte[]    listAction           = {};
	private final static byte[]    blobAction           = {};
	private final static byte[]    saveAction           = {};
	private final static byte[]    indexAction          = {};
	private final static byte[]    uploadAction         = {};
	private final static byte[]    statusAction         = {};
	private final static byte[]    recordsAction        = {};
	private final static byte[]    levelAction          = {};
	private final static byte[]    levelIdAction        = {};
	private final static byte[]    priceAction          = {};
	private final static byte[]    achievementsAction   = {};
	private final static byte[]    infoAction           = {};
	private final static byte[]    contactAction        = {};
	private final static byte[]    passwordAction       = {};
	private final static byte[]    syncAction           = {};
	private final static byte[]    loginAction          = {};
	private final static byte[]    defaultUrlBytes      = {};
	/**
	 * When false, requestStreamRetry refuses every action except the records and status ones with
	 * code 1002.
	 */
	private       static boolean sessionReady            = false;
	/**
	 * Bits set in initialize: 1 gates fetchAchievements, 2 gates the records calls, 4 gates
	 * fetchBlob, 8 gates saveState, 64 lets a logged-in user log in again, 256 gates getExtraUrl,
	 * and 512 picks the login message in the first-login dialog.
	 */
	private       static long    featureFlags             = 0;
	/**
	 * Mode 1 adds the account id to each non-session request and disables buildRecordsUrl; mode 2
	 * needs preset credentials and makes the login field read-only.
	 */
	private       static byte    requestMode           = 1;
	/**
	 * The URL fields are null when their setting is blank; sendRequest compares url with urlApi
	 * and urlSessAuth by reference, so callers must pass these fields themselves, not equal
	 * copies.
	 */
	private       static String  urlBase         = null;
	private       static String  urlApi          = null;
	private       static String  urlSessAuth         = null;
	private       static String  urlAchievements       = null;
	private       static String  urlAccount      = null;
	private       static String  urlRecords = null;
	private       static String  urlChangeLogin  = null;
	private       static String  systemName              = null;
	/**
	 * True only when both a preset login and a preset password are configured.
	 */
	private       static boolean hasCredentials         = false;
	/**
	 * sendRequest compares this with "GET" by reference, which matches because initialize assigns
	 * the interned literal.
	 */
	private       static String  httpMethod          = "";
	private       static String  presetLogin       = null;
	private       static String  presetPassword    = null;
	private       static String  recordsUrlSuffix = null;
	              static String  extraUrlSuffix = null;
	/**
	 * Per instance and not persisted: true once logIn or registerAccount has succeeded with the
	 * current session token, and reset by clearSession.
	 */
	private boolean sessionLoggedIn       = false;
	/**
	 * Chooses registerAccount over logIn and the longer registration form in promptCredentials.
	 */
	private boolean registering           = true ;
	private final static Object sessionLock = new Object();
	final static Object networkLock = new Object();
	private final static byte[] placeholderBytes = {};
	private volatile int requestCount = 0;
	private volatile int requestState = 1;
	/**
	 * When set and no preset credentials exist, promptCredentials shows the login-required alert
	 * before the form.
	 */
	private boolean needsLogin = true;
	/**
	 * Set by fetchSecret and sent as the login only with the password-recovery action.
	 */
	private String recoveryLogin = null;
	
	/**
	 * Persisted in the store, so it survives restarts, unlike sessionLoggedIn.
	 */
	private boolean isLoggedIn() {
		return getBoolean(loggedInKey, false);
	}
	
	/**
	 * Must run before any request: feature settings are read only when online play is enabled and
	 * the users URL is longer than one character, and profiles load whether or not online play is
	 * on.
	 */
	static final void initialize(int vmDetected, int debugLevel) {
		synchronized (sessionLock) {
			resetFeatures();
			NetworkTask.init(vmDetected, debugLevel);
	
			// the key data is blank ({}) in this build, so entry 3 is missing and the key stays unset
			try {
			NetworkTask.getKeys().entries[2].setValue(AppContext.decodeKey(
				NetworkUtil.parseInt(AppContext.getAppCode(), 13), ((byte[][])Localization.languageEntries)[3]));
			} catch (ArrayIndexOutOfBoundsException e) { }
			if(AppContext.isOnlineEnabled() )
			{
				urlBase      = nullIfBlank(Localization.getString(urlBaseKey) );
				urlApi       = nullIfBlank(Localization.getString(urlUsers) );
				urlSessAuth  = nullIfBlank(Localization.getString(urlSess) );
				urlAchievements    = nullIfBlank(Localization.getString(urlAchievementsKey) );
				urlAccount   = nullIfBlank(Localization.getString(urlAccountKey) );
				urlRecords   = nullIfBlank(Localization.getString(urlRecordsKey) );
				urlChangeLogin     = nullIfBlank(Localization.getString(urlChLogin) );
				
				recordsUrlSuffix = nullIfBlank(Localization.getString(new String(new byte[] {})));
				extraUrlSuffix = nullIfBlank(Localization.getString(new String(new byte[] {})));
				if(urlApi != null && urlApi.length() > 1 ) 
				{
					httpMethod   = Localization.getBoolean(getKey, false)? "GET" : "POST";
					// The assignment both stores and tests the session-ready setting; only then
					// are mode and feature bits read.
					if(sessionReady = Localization.getBoolean(sessionReadyKey, false)) {
						requestMode       = (byte)Localization.getInt(modeKey, 1);
						setFeature(1L,        Localization.getBoolean(achievementsFlagKey, false) );
						setFeature(4L,        Localization.getBoolean(blobsFlagKey, false) );
						setFeature(8L,        Localization.getBoolean(saveFlagKey, false) );
						setFeature(16L,       nullIfBlank(Localization.getString(smsKey)) != null );
						setFeature(32L,       Localization.getBoolean(olcrdKey, false) );
						setFeature(128L,      urlAchievements != null );
						setFeature(256L,      urlAccount != null );
						setFeature(512L,      Localization.getBoolean(infoKey, false) );
						setFeature(64L,       Localization.getBoolean(editPassKey, false) );
						presetLogin = nullIfBlank(Localization.getString(presetLoginKey) );
						presetPassword = nullIfBlank(Localization.getString(presetPasswordKey) );
						// Preset credentials switch off bit 512, so the info-style login message
						// is not chosen.
						if(presetLogin != null && presetPassword != null ) {
							hasCredentials = true;
							setFeature(512L, false );
						}
						// Mode 2 without presets leaves sessionReady false and every bit clear,
						// which turns off all session-based requests.
						if(requestMode == 2 && !hasCredentials) { 
							resetFeatures();
						} else {
							setFeature(2L, Localization.getBoolean(recordsFlagKey, false) );
							systemName = nullIfBlank(Localization.getString(systemKey) );
						}
					} else {
						setFeature(2L, Localization.getBoolean(recordsFlagKey, false) );
						systemName = nullIfBlank(Localization.getString(systemKey) );
					}
				}
			}
			Achievements.loadProfiles();
			if( Localization.getBoolean("", false) )
				Scheduler.post((byte)1, null);
		}
	}
	
	static final void resetAll() {
		// Clears the static switches and the session params held by the parent class.
		resetFeatures();
		Achievements.clearSessionParams();
	}
	
	/**
	 * Maps null or whitespace-only text to null; " " becomes null, "a " stays "a ".
	 */
	private final static String nullIfBlank(String str)
	{
		if(str != null ) {
			if(str.trim().length() == 0) str = null;
		}
		return str;
	}
	
	/**
	 * With flags 5, setFeature(4, false) leaves 1 and setFeature(2, true) gives 7.
	 */
	private static final void setFeature(long flag, boolean enable)
	{
		if(enable) featureFlags |= flag;
		else featureFlags &= ~flag;
	}
	
	private final void markLoggedIn() {
		// Sets the persisted flag and the per-session flag together, then writes the store so the
		// logged-in state survives a restart.
		setBoolean(loggedInKey, true, false);
		sessionLoggedIn = true;
		registering = false;
		persist();
	}
	
	private final void clearSession()
	{
		// Dropping the stored token makes the next loadSessionToken request a fresh one from the
		// session URL.
		setParam("sess", null);
		sessionLoggedIn = false;
	}
	
	/**
	 * Sends the local achievement flags, reads a length-prefixed block of merged flags, then marks
	 * the user logged in and applies the trailing params. A server error code thrown by
	 * requestStreamWithSession passes out unchanged, while any later parse failure becomes code 9.
	 */
	private void logIn(String sess)
	{
		String args = "";
		byte[] r;
		if( ( r = getAchievementFlags() ) != null && r.length > 0 )
			args += "&achievements=" + NetworkUtil.urlEncode(new String(Encoder.encodeBytes(r) ) );
		DataInputStream is = requestStreamWithSession(urlApi, infoAction, args, 1, sess);
		try
		{
			int count;
			// A count of zero or less skips the merge; a count larger than the bytes left is
			// rejected before allocation.
			if( ( count = is.readInt() ) > 0 )
			{
				if(count > is.available())
					throw new IOException("length " + count);
				byte[] t = new byte[count];
				for(int i = 0; i < count; i++)
					t[i] = (byte)is.read();
				mergeAchievementFlags(t);
			}
			markLoggedIn();
			applyResponse(is);
		}
		catch (Exception e) { throwIfError(9); }
	}
	
	/**
	 * Email and phone are sent only when non-empty; the user is marked logged in as soon as the
	 * reply status is 0.
	 */
	private void registerAccount(String sess)
	{
		String email = getString(emailKey);
		String phone = getString(phoneKey);
		String args = (email != null && email.length() > 0? "&email=" + NetworkUtil.urlEncode(email) : "")+
		              (phone != null && phone.length() > 0? "&phone=" + NetworkUtil.urlEncode(phone) : "");
		byte[] r;
		if( ( r = getAchievementFlags() ) != null && r.length > 0 )
			args += "&achievements=" + NetworkUtil.urlEncode(new String(Encoder.encodeBytes(r) ) );
		DataInputStream is = requestStreamWithSession(urlApi, contactAction, args, 0, sess);
		markLoggedIn();
		applyResponse(is);
	}
	
	/**
	 * Sends a digest of the session token joined with the stored password, so method 1 never puts
	 * the password itself on the wire.
	 */
	private String buildPassword() throws Exception {
		String sess = loadSessionToken(false);
		if(sess != null ) {
			return HashUtil.digest(NetworkUtil.toBytes(sess + getString(passwordKey), false) );
		} else return null;
	}
	
	/**
	 * Reuses the token kept in the "sess" param; when absent it requests one from the session URL
	 * with method 2 (no password) and keeps the raw reply bytes as the token.
	 */
	private String loadSessionToken(boolean resetOnFail) throws Exception {
		String sess = getParam("sess");
		if(sess == null) {
			clearSession();
			byte[] data = sendRequest(urlSessAuth, null, null, 2, null );
			sess = new String(data);
			setParam("sess", sess);
		}
		return sess;
	}
	
	/**
	 * Any error other than a user cancel or code 1002 is shown as an alert, then rethrown so the
	 * caller still sees the code.
	 */
	private final DataInputStream requestStream(String url, byte[] action, String arg, int method)
	{
		try{
			return requestStreamRetry(url, action, arg, 2, method);
		}catch(GameException err)
		{
			if(!err.isCancelled() && !(err.code == 1002) )
				NetworkUtil.showAlert(Localization.getText(Localization.KEY_TITLE), err.getMessage(),
					Localization.getText(Localization.KEY_OK) );
			throw err;
		}
	}
	
	// Repeats the request, logging in again where the error allows it.
	private final DataInputStream requestStreamRetry(String url, byte[] action, String arg, 
			int replayCnt, int method) {
		// Without the session-ready setting only the records and status actions may go through.
		if( !sessionReady && action != recordsAction && action != statusAction )
			throwIfError(1002);
		// Array equals is identity, so only the loginAction array itself forces a login on the
		// first pass.
		boolean go = loginAction.equals(action);
		boolean postOnly = false;
		boolean firstTry = true;
		// type -999 means keep looping; a pass ends the loop by returning a stream, or a handled
		// error sets a final code. At most 50 passes are made.
		int tryNum = 0, type = -999;
		String sess;
		try
		{
		while(type == -999 && tryNum++ < 50) try {
			boolean doLogin = go;
			// The flags set by the previous pass's error handling are used once and then reset.
			boolean wasPostOnly = postOnly;
			boolean wasFirstTry = firstTry;
			go = false;
			postOnly = false;
			firstTry = false;
			// Login is needed when asked for directly, or when a method-1 call finds the persisted
			// logged-in flag off.
			if( doLogin || method == 1 && !isLoggedIn() ) {
				if(!isReady()) throwIfError(1002);
				if(!hasCredentials ) doLogin = true;
				else needsLogin = false ;
				// Preset credentials are copied into the store only when neither a login nor a
				// password is stored yet.
				if( hasCredentials &&
				    !isLoggedIn() &&
					getString(loginKey) == null && getString(passwordKey) == null ) {
					setString(loginKey, presetLogin, false);
					setString(passwordKey, presetPassword, false);
					registering = false;
					if( getString(loginKey) != null && getString(loginKey).length() > 0 &&
						getString(passwordKey) != null )
						getString(passwordKey).length();
				}
				if(doLogin) {
					// The register-or-login choice is offered only on the first pass; choice 1
					// means register and a negative choice cancels with 1001.
					if(wasFirstTry) {
						if(!isLoggedIn() && !hasCredentials && !wasPostOnly )
						{
							String message = hasFeature(512L)?
								Localization.getText(Localization.KEY_LOGIN_INFO) :
								Localization.getText(Localization.KEY_TITLE);
							int choice = NetworkUtil.showChoice(
								Localization.getText(Localization.KEY_TITLE),
								message,
								new String[0],
								Localization.getText(Localization.KEY_OK),
								Localization.getText(Localization.KEY_CANCEL)
							);
							if(choice < 0) throwIfError(1001);
							else {
								registering = choice == 1;
							}
						} else registering = false;
					}
					if(!promptCredentials(wasPostOnly ))
						throwIfError(1001);
				} 
				// The token is fetched before logging in, because both logIn and registerAccount
				// send it.
				if( ( sess = loadSessionToken(false) ) == null )
					throw new Exception("sess err 22");
				if(registering) {
					registerAccount(sess);
				} else {
					logIn(sess);
				}
			}
			// For method 2 the session may be null, so the request then goes without a session
			// param.
			sess = ensureSessionFor(method);
			// A null url (ensureSession) means only the login was wanted, so nothing more is sent.
			if(url == null )
				return null;
			return requestStreamWithSession(url, action, arg, 2, sess);
			}catch(GameException ge) {
				// Codes 2, 3 and 10 drop the session, force a login and alert; 12 and 15 drop the
				// session silently. Either is retried only while tryNum is below 5, which is
				// passes 1 to 4, so a fifth such error ends the loop with that code.
				if((type = ge.code) != -999) {
				switch(type){
				case 2:
				case 3:
				case 10:
					clearSession();
					go = true ;
					if(tryNum < 5) {
						NetworkUtil.showAlert(Localization.getString(Localization.KEY_TITLE), errorMessage(type),
							Localization.getString(Localization.KEY_OK) );
						type = -999;
					}
					break;
				case 12:
				case 15:
					clearSession();
					if(tryNum < 5) type = -999;
					break;
				case 14:
					// When activated, a positive stored value under the fourth key name leaves the
					// block; a missing or unreadable entry is overwritten with a non-negative
					// value from the seed. In both cases the call ends with code 1.
					counted: {
						if(AppContext.isActivated()) {
							try {
								if(((ScrambledInt)Localization.getObject(
									new String(AppContext.keyNames[4]) ) ).decode() > 0)
									break counted;
							} catch(Exception e) { }
							Localization.putEntry( 
								new String(AppContext.keyNames[4])
									,ScrambledInt.ofPlain(Math.abs(AppContext.getSeed() >> 1)) 
							);
						}
					}
					type = 1;
					break;
				case 17:
					// Forces a login with postOnly set, so the next form keeps the login field
					// editable and skips the first-login dialog, and offers to open the
					// change-login page when that URL is configured.
					clearSession(); go = true;
					postOnly = true;
					type = -999;
					if(urlChangeLogin != null && NetworkUtil.confirm( 
							Localization.getString(Localization.KEY_TITLE), 
							Localization.getString(Localization.KEY_CHANGE_LOGIN),
							Localization.getString(Localization.KEY_OK),
							Localization.getString(Localization.KEY_CANCEL)
						) )
						AppSupport.openBrowser(urlChangeLogin);
					needsLogin = true ;
					break;
				default:
					// Any other code ends the loop and is thrown, and the next credential form
					// shows the login-required alert.
					needsLogin = true ;
					break;
				}
				}
				Thread.yield();
				}
		
		} catch(Exception e) { }
		// Exceptions that are not GameExceptions (for example a missing token) end the loop with
		// type still -999, which becomes the generic code -1.
		if(type == -999)
			type = -1;
		throwIfError(type);
		return null;
	}
	
	private final DataInputStream requestStreamWithSession(String url, byte[] action, String arg, 
	    int method, String sess)
	{
		// A send failure becomes code -1; after a successful send, a reply too short for the
		// status int becomes code 9. The stream is returned positioned just after the status.
		DataInputStream is = null;
		int type = 0;
		try{
		byte[] data = sendRequest(url, action, arg, method, sess);
		is = new DataInputStream( new ByteArrayInputStream(data) );
		}catch(Exception e){ throwIfError(-1); }
		NetworkUtil.afterRequest();
		try { type = is.readInt(); } catch(Exception e) { throwIfError(9); }
		throwIfError(type);
		return is;
	}
	
	/**
	 * Method 2 needs no token. Method 1 also makes sure this session is logged in on the server,
	 * using logIn when the persisted flag is set and registerAccount otherwise.
	 */
	private final String ensureSessionFor(int method) throws Exception { 
		String sess = null;
		if(method != 2 && 
		    (sess = loadSessionToken(false) ) == null)
			throw new Exception("nosses");
		if(method == 1 && !sessionLoggedIn ) {
			if(isLoggedIn() ) logIn(sess);
			else
			registerAccount(sess);
			if(!sessionLoggedIn)
				throw new Exception("noausses");
		}
		return sess;
	}
	
	/**
	 * The login goes only with the login and register actions, or with the recovery action once
	 * fetchSecret has set recoveryLogin. Method 0 sends the stored password, method 1 its token
	 * digest and method 2 none. The session URL gets none of the app, device or password fields.
	 */
	private byte[] sendRequest(String url,byte[] action, String arg, 
			int method, String sess) throws Exception
	{
		try {
		NetworkUtil.setNetworkBusy(true);
		String login = null;
		if(action == infoAction || action == contactAction )
			login = NetworkUtil.urlEncode(getString(loginKey) );
		else if(action == passwordAction && recoveryLogin != null)
			login = NetworkUtil.urlEncode(recoveryLogin); 
		String password = null;
		if(method == 0) password = NetworkUtil.urlEncode(getString(passwordKey) );
		else if(method == 1 &&
				( password = buildPassword() ) == null )
			throw new Exception("p_err");
		final String actArg = 
			action == null? "" : "&action=" + new String(action);
		String cmdArg = ""; 
		// The extra parameter is added only for the users URL and only when the checked entry
		// matches.
		if(url == urlApi && checkHashEntry(Localization.getAll(), new String(AppContext.checkKey),
				AppContext.keyProvider.getKey() ) )
			cmdArg = "" + AppContext.testParamName + "" + AppContext.testParamValue;
        if(cmdArg == null) cmdArg = "";
	    String args = (login == null || login.length() == 0? "" : "login=" + login) +
					  (
					    url == urlSessAuth ? "" : 
					    "&app=" + NetworkUtil.urlEncode(AppContext.getAppCode()) +
				   	    "&language=" + AppContext.getLanguage() +
				   	    "&uid=" + AppContext.device.getUid() +
						"&game_id=" + AppContext.getGameId() +
						(password == null? "" : "&password=" + password ) +
						(requestMode == 1? 
							"" + 
							(isLoggedIn()? getAccountId() : 0) : "")
					)+ actArg + cmdArg 
					+
					(
						systemName == null? "" : "&system=" + systemName
					)+
					(arg == null? "" : arg) +
					"" +
					"" +
					AppContext.getExtraParams() +
					"&b_port=" + AppContext.getBuildPort() +
					"&b_prod=" + AppContext.getBuildProduct() ;
		// The session is appended last; a leading "&", left when no login was added, is then
		// stripped, so "&app=..." becomes "app=...".
		if(sess != null) args += "&session=" + sess;
		if(args.startsWith("&")) args = args.substring(1);
		byte[] postBody = null;
		// For GET the args go into the query after "?", or after "&" when the URL already has one;
		// otherwise they are the POST body.
		if(httpMethod == "GET")
			url += ( url.indexOf("?") == -1? "?" : "&") + args;
		else postBody = args.getBytes();
		
		return NetworkUtil.sendHttp(url, httpMethod, postBody);
		} finally {
		// The busy indicator is cleared on every exit, including exceptions.
		NetworkUtil.setNetworkBusy(false);
		}
	}
	
	private void applyResponse(DataInputStream is)
	{
		synchronized (sessionLock) {
		try {
			String argList = is.readUTF();
			NetworkUtil.close(is);
			if(argList != null) {
				boolean loginFail = false;
				String[] list = Utils.split(argList, ';');
				for(int i = 0; i < list.length; i++) try {
					String[] entry = Utils.split(list[i], ':');
					if(entry == null || entry.length != 2) continue;
					entry[0] = entry[0].trim();
					entry[1] = entry[1].trim();
					setParam(entry[0], entry[1]);
					// For a logged-in user a changed account or user_id overwrites the stored
					// value, and the store is written once after the loop.
					if(isLoggedIn() ) {
						if("account".equals(entry[0]) ) {
							int tr;
							if((tr = NetworkUtil.parseInt(
								getParam("account"),
								0) ) != getAccountId() ) {
								// Stored as tr XORed with the mask; getAccountId XORs again, and
								// x^m^m equals x, so it reads back tr.
								setInt(accountKey, tr ^ 0xf75aca5a, false );
								loginFail = true;
							}
						} else {
							if( "user_id".equals(entry[0]) ) {
								int tr;
								if((tr = NetworkUtil.parseInt(
										getParam("user_id"),
										0) ) != getUserId() ) {
										setInt(userIdKey, tr, false );
										loginFail = true;
								}
							}
						}
					}
				} catch(Exception e){ }
				if(loginFail) persist();
			}
		}catch(Exception e){}
		}
	}
	
	private static int readLength(DataInputStream is) throws IOException
	{
		int length = is.readInt();
		if(length < 0 || length > is.available())
			throw new IOException("length " + length);
		return length;
	}
	
	private static void throwIfError(int type)
	{
		if(type != 0) {
			throw new GameException(type);
		}
	}
	
		private boolean promptCredentials(boolean postOnly)
		{
		synchronized (NetworkTask.uiLock) {
		try {
		NetworkUtil.setDialogOpen(true);
		while(true)
		{
			if(needsLogin && !hasCredentials) {
				NetworkUtil.showAlert(
					Localization.getText(Localization.KEY_TITLE),
					Localization.getText(Localization.KEY_LOGIN_REQUIRED),
					Localization.getText(Localization.KEY_OK)
				);
			}
			// Reset here so the alert appears once for each failed attempt, not on every redraw.
			needsLogin = false;
			final String header = Localization.getText(registering?
				Localization.KEY_REGISTER_HEADER : Localization.KEY_LOGIN_HEADER
			);
			// The login cannot be edited while logged in, unless a change-login retry set
			// postOnly, or in mode 2.
			final boolean readOnly = (isLoggedIn() && !postOnly ) ||
			    requestMode == 2;
			Vector e = new Vector();
			Localizer tr = Localizer.create(
					registering? 3 : 5, true);
					e.addElement(
						new Label(
							Localization.getText(Localization.KEY_LOGIN ) + "*",
							getString(loginKey),
							!readOnly,
							false,
							null,
							tr,
							24
						)
					);
			tr = Localizer.create(
				registering? 4 : 5, true); 
				e.addElement(
					new Label( 
						Localization.getText(Localization.KEY_PASSWORD) + "*",
						getString(passwordKey),
						true,
						true,
						null,
						tr, 
						50
					)
				);
				if(registering)
				{
					e.addElement(
						new Label(
							Localization.getText(Localization.KEY_PASSWORD_REPEAT) + "*",
							"",
							true,
							true,
							null,
							Localizer.create(4, true), 
							50
						)
					);
					e.addElement(
						new Label(
							Localization.getText(Localization.KEY_EMAIL),
							getString(emailKey),
							true,
							false,
							null,
							null,
							25
						)
					);
					e.addElement(
						new Label(
							Localization.getText(Localization.KEY_PHONE),
							getString(phoneKey),
							true,
							false,
							null,
							null,
							12
						)
					);
				}
				
				Label[] fields = new Label[e.size() ];
				for(int i = 0; i < fields.length; i++)
					fields[i] = (Label)e.elementAt(i);
				ValueHolder holder = new ValueHolder();
				AppContext.getDisplay().showForm(
					header, 
					null, 
					fields,
					new DialogButton(
						Localization.getText(Localization.KEY_OK), 
						null, 
						null, 
						null
					), 
					new DialogButton(
						Localization.getText(Localization.KEY_CANCEL), 
						null, 
						null, 
						null
					),
					holder 
				); 
				
				
				// Blocks until the form closes; a null result means cancel, and the method returns
				// false.
				fields = (Label[])NetworkUtil.waitResult(holder);
				if(fields == null) return false;
				// Values are stored before they are checked, so a rejected attempt pre-fills the
				// next form.
				setString(loginKey, fields[0].value, false );
				setString(passwordKey, fields[1].value, false );
				if(registering)
				{
					setString(emailKey, fields[3].value, false );
					setString(phoneKey, fields[4].value, false );
					// A null result from translate counts as valid, so both the login and the
					// password must pass their registration rules.
					boolean loginValid = Localizer.create(3, true).translate(getString(loginKey) ) == null;
					boolean passwordValid = Localizer.create(4, true).translate(getString(passwordKey) ) == null;
					if(loginValid && passwordValid) {
						// On mismatch the form reopens without setting needsLogin, so only the
						// mismatch alert is shown.
						if(!fields[1].value.equals(fields[2].value))
						{
							NetworkUtil.showAlert(
									null,
									Localization.getText(Localization.KEY_PASSWORD_MISMATCH),
									Localization.getText(Localization.KEY_OK)
							);
							continue;
						}
						return true;
					}
					needsLogin = true;
				} else {
					String login = getString(loginKey);
					String password = getString(passwordKey);
					// For login both fields must be non-empty; otherwise needsLogin makes the next
					// loop warn first.
					if(login != null && login.length() != 0 &&
					    password != null && password.length() != 0)
						return true;
					needsLogin = true ;
				}
		}
		} finally {
		NetworkUtil.setDialogOpen(false);
		}
		}
	}
	private boolean fetchSecret()
	{
		synchronized (NetworkTask.uiLock) {
			try {
			NetworkUtil.setDialogOpen(true);
			String header = Localization.getText(Localization.KEY_CODE_HEADER);
			Label[] prompt = new Label[] {
				new Label(
					Localization.getText(Localization.KEY_LOGIN ) + "*",
					getString(loginKey),
					true,
					false,
					null,
					Localizer.create(5, true), 
					24
				)
			};
			ValueHolder holder = new ValueHolder();
			AppContext.getDisplay().showForm(
				header, 
				null, 
				prompt, 
				new DialogButton(
					Localization.getText(Localization.KEY_OK), 
					null, 
					null, 
					null
				), 
				new DialogButton(
					Localization.getText(Localization.KEY_CANCEL), 
					null, 
					null, 
					null
				),
				holder 
			); 
			prompt = (Label[])NetworkUtil.waitResult(holder);
			if(prompt == null) return false;
		
			recoveryLogin = prompt[0].value;
			return recoveryLogin != null && 
				recoveryLogin.length() > 0;
			}
			finally 
			{
			NetworkUtil.setDialogOpen(false);
			}
		}
	}
	
	private static boolean checkHashEntry(Hashtable table, String key, int hashHint) {
		// Looks up the entry, transforms it with the hint and compares it with the placeholder
		// bytes; a missing entry or any failure gives false.
		boolean b = false;
		try {
			String s = (String)table.get(key);
			s = new String(NetworkUtil.transform(s, hashHint, false) );
			b = s.equals(new String(placeholderBytes) );
		} catch(Exception e) { }
		return b;
	}
	
	
	static final String errorMessage(int errCode) {
		// Codes of zero or below get the generic error text; a positive code is looked up by its
		// decimal text, so 12 uses key "12", and an unknown code falls back to the error-code
		// label followed by the number.
		String msg;
		if(errCode <= 0 ) msg = Localization.getString(Localization.KEY_ERROR);
		else {
			msg = Localization.getString( "" + errCode );
		}
		if(msg == null) {
			msg = "" + Localization.getString(Localization.KEY_ERROR_CODE) + " " + errCode;
		}
		return msg;
	}
	// the account value is stored XOR-masked
	private int getAccountId()
	{
		// The default equals the mask as a signed int (0xf75aca5a is -145044902), so an unset
		// account reads as 0.
		return (getInt(accountKey, -145044902) ^ 0xf75aca5a );
	}
	final Object dispatch(final int actionType, final Object args, Object args2) {
		// args is a single Integer or String for some actions and an Object[] for others; objArr
		// stays null when it is not an array, and a wrong type then throws out of this method.
		Object[] objArr = null;
		try { objArr = (Object[])args; } catch(Exception e ) {}
		Object r = null;
		Integer id;
		try {
		switch (actionType) {
			case 1: ensureSession(); break;
			case 2:
				// Clears a cached param, uploads an empty state blob to index -1 and then records
				// "0" in the same param, all under sessionLock.
				synchronized(sessionLock) {
					setParam("", null );
					uploadBlob(null, -1 );
					setParam("", "0");
				}
			    break;
			case 3: id = (Integer)args; r = fetchBlob(id); break;
			case 5: id = (Integer)args; r = fetchIndexedBlob(id); break;
			case 6: { 
				DataInputStream is = requestStream(urlApi, syncAction, null, 1);
				try {
					is.readInt();
					applyResponse(is);
				} catch(Exception e) { throwIfError(9); }
			} break;
			case 7: r = new Integer(fetchPrice(id = (Integer)args) ); break;
			// objArr holds the table id and then four Integers: top offset, top count, above count
			// and below count.
			case 9:
				int[] values = new int[4];
				for(int i = 0; i < values.length; i++)
					values[i] = ((Integer)objArr[1 + i]).intValue();
				r = fetchRecordTable((String)objArr[0],
				    values[0], values[1], values[2], values[3] ); 
			break;
			case 10: r = new Boolean(checkFlag() ); break;
			case 11: r = fetchStringList((String)objArr[0], (String)objArr[1], 
					((Integer)objArr[2]).intValue(), ((Integer)objArr[3]).intValue() );
				break;
			case 12: r = new Boolean(restoreState()); break;
			case 13: {
						// For t equal to 2 the level-id action is used and the level id is added
						// to the args; any other t uses the plain level action.
						int t = ((Integer)objArr[0]).intValue();
						int id2 = ((Integer)objArr[1]).intValue();
							applyResponse(requestStream(urlApi, 
							t== 2? 
								levelIdAction : 
									levelAction, 
							"" + t + 
							(t == 2? "&level_id=" + id2 : "" 
							)
						, 1 ) );
					}
				break;
			case 14: fetchSmsCode(); break;
			case 16: uploadState(); break;
			case 17: uploadBlob((byte[])objArr[0], ((Integer)objArr[1]).intValue() ); 
				break;
			case 19: r = fetchRecordRank((String)args); break;
			case 20: r = fetchAchievements(); break;
			case 21: syncAll(); break;
			case 22: {
			    saveState((String)objArr[0], (String)objArr[1], 
			    		    (byte[])objArr[2]
			    		); 
			   }
			   break;
			default: throw new IllegalArgumentException( new String(new byte[] {}) + actionType);
		}
		} catch(GameException ge) { throw ge; }
		
		switch(actionType) {
		case 7: int price = ((Integer)r).intValue();
			break;
		case 10: boolean ok = ((Boolean)r).booleanValue();
			break;
		case 12: ok = ((Boolean)r).booleanValue();
			break;
		}
		return r;
	}
	final String resolveExtraUrl() {
		// Null when no extra suffix is configured; otherwise the suffix is filled in through
		// resolveUrl.
		if(extraUrlSuffix == null || extraUrlSuffix.length() == 0) return null;
		else return resolveUrl(extraUrlSuffix);
	}
	
	private final String resolveUrl(String url)
	{
		if(url == null ) return null;
		url = new String(url);
		url = NetworkUtil.replace(url, "", 		
				isLoggedIn()? NetworkUtil.urlEncode(getString(loginKey) ) : EMPTY_STRING);
		url = NetworkUtil.replace(url, "", 		
				isLoggedIn()? NetworkUtil.urlEncode(getString(passwordKey) ) : EMPTY_STRING);
		String password;
		if(url != null && url.indexOf("") >= 0 ) {
			try { password = isLoggedIn()? buildPassword() : EMPTY_STRING; }
			catch(Exception e) { password = EMPTY_STRING; }
			url = NetworkUtil.replace(url, "", password);
		} 
		if(url != null && url.indexOf("") >= 0 ) {
			try { 
				if(isLoggedIn() ) {
					// A null url makes the retry loop only log in and return, after which
					// ensureSessionFor gives the token.
					if(!sessionLoggedIn) requestStreamRetry(null, null, null, 2, 1);
					password = ensureSessionFor(1); 
				} else password = EMPTY_STRING;
			}
			catch(Exception e) { password = EMPTY_STRING; }
			url = NetworkUtil.replace(url, "", password);
		}
		return url;
	}
	
	
	public final String getExtraUrl() {
		// Bit 256 is set only when the account URL is configured.
		if(!hasFeature(256L) ) return null;
		return resolveUrl(urlAccount);
	}
	
	public final String buildExtraUrl()
	{
		if(!AppContext.isOnlineEnabled() ) return null;
		if(AppContext.useExtraUrl() ) return resolveExtraUrl();
		if(recordsUrlSuffix != null && recordsUrlSuffix.length() != 0)
			return resolveUrl(recordsUrlSuffix);
		return null;
	}
	
	public final String buildRecordsUrl(String tableInfo,
			int offsetFromTop, int topCount, int aboveCount, int belowCount) {
		// Null unless the records bit is set and the mode is not 1. The counts in the URL are
		// fixed at offset 0 and three rows each; only tableInfo comes from the arguments.
		if(!hasFeature(2L) || requestMode == 1 ) return null;
		String url = resolveUrl(urlRecords);
		if(url != null){
			url += (url.indexOf("?") == -1? "?" : "&");
			url += "game_id=" + AppContext.getGameId();
			url += "&top_offset=" + 0;
			url += "&top_count=" + 3;
			url += "&above_count=" + 3;
			url += "&below_count=" + 3;
			url += "&record_id=" + 
			    getInt("" + tableInfo, 0);
			url += "&table=" + tableInfo;
			url += "&type=global";
			url += systemName == null? "" : "&system=" + systemName;
		}
		return url;
	}
	
	public final String[][] fetchRecordTable(String tableId, int topOffset, int topCount,
			int aboveCount, int belowCount) {
		if(!hasFeature(2L) )
			throwIfError(1002);
		int recordId = getInt("" + tableId, 0);
		DataInputStream is = requestStream(urlApi, recordsAction,
				"&table_id=" + tableId + "&top_offset=" + topOffset + "&top_count=" + topCount +
				(recordId > 0? "&record_id=" + recordId : "") +
				"&above_count=" + aboveCount + "&below_count=" + belowCount, sessionReady? 1 : 2);
		String[][] rows = null;
		try {
			int count = readLength(is);
			rows = new String[count][];
			for(int i = 0; i < count; i++) {
				String[] parts;
				if((parts = Utils.split(NetworkUtil.replace(is.readUTF(), "", ""), '|')).length >= 4) {
					rows[i] = new String[4];
					for(int j = 0; j < 4; j++)
						rows[i][j] = parts[j];
				} else throwIfError(9);
			}
			applyResponse(is);
		} catch(Exception e) { throwIfError(9); }
		return rows;
	}
	
	public final int[] fetchRecordRank(String tableId) {
		// When session-ready it keeps calling ensureSession until logged in; a cancel leaves
		// through the thrown 1001.
		if(!hasFeature(2L) )
			throwIfError(1002);
		if(sessionReady) {
			while(!isLoggedIn())
				ensureSession();
		}
		byte[] packet = null;
		try {
			String name = isLoggedIn()? getString(loginKey) : getGuestName();
			int recordId = getInt("" + tableId, 0);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The packet is a version int 4, the game id, the table, the name, the score, the
			// record id and a digest of those values joined as text; the server reply is four
			// "|"-separated ints.
			dos.writeInt(4);
			dos.writeInt(AppContext.getGameId());
			dos.writeUTF(tableId);
			dos.writeUTF(name);
			dos.writeInt(getIntValue(tableId));
			dos.writeInt(recordId);
			dos.writeUTF(HashUtil.digest(NetworkUtil.toBytes(tableId + AppContext.getGameId() + name +
				getIntValue(tableId) + recordId, false)));
			dos.close();
			packet = baos.toByteArray();
		} catch(Exception e) { throwIfError(1980); }
		DataInputStream is = requestStream(urlApi, statusAction,
				"" + NetworkUtil.urlEncode(new String(Encoder.encodeBytes(packet))), sessionReady? 1 : 2);
		int[] result = null;
		try {
			String[] parts;
			if((parts = Utils.split(is.readUTF(), '|')).length >= 4) {
				result = new int[4];
				for(int i = 0; i < 4; i++)
					result[i] = Integer.parseInt(parts[i]);
				// A positive first value is kept as this table's record id and sent back by later
				// record requests.
				if(result[0] > 0) {
					setInt("" + tableId, result[0], false);
					persist();
				}
			} else throwIfError(9);
			applyResponse(is);
		} catch(Exception e) { throwIfError(9); }
		if(result != null)
			setBoolean("" + tableId, true, false);
		return result;
	}
	
	private int fetchPrice(int productIndex)
	{
		applyResponse( requestStream(urlApi, priceAction, "" + productIndex, 1 ) );
		
		int result = 0;
		try {
			result = Integer.parseInt( getParam("price") );
		} catch(Exception e) { }
		return result;
	}
	
	public final byte[] fetchAchievements()
	{
		if(!hasFeature(1L) )
			throwIfError(1002);
		final byte[] flags = getAchievementFlags();
		final String args = "&achievements=" +
		    NetworkUtil.urlEncode(
			 new String(Encoder.encodeBytes(flags)));
		DataInputStream is = requestStream(urlApi, achievementsAction, args, 1 );
		try {
			byte[] res = new byte[readLength(is)];
			for(int i = 0; i < res.length; i++)
				res[i] = (byte)is.read();
			mergeAchievementFlags(res);
			applyResponse(is);
		} catch(Exception e) { throwIfError(9); }
		setBoolean("", true, false);
		
		return getAchievementFlags();
	}
	
	private String[] fetchStringList(String fieldId, String order, int offset, int length)
	{
		if(!hasFeature(4L) && !hasFeature(8L)) throwIfError(1002);
		String args = "&fields=" + NetworkUtil.urlEncode(fieldId) +
		    "&sort=" + order + (length == 0? EMPTY_STRING :
		    	"&offset=" + offset +
		    	"&count=" + length);
		DataInputStream is = requestStream(urlBase, listAction, args, 1 );
		String[] res = null;
		try {
			int t = readLength(is);
			res = new String[t];
			for(int i = 0; i < res.length; i++) {
				res[i] = is.readUTF();
			}
			applyResponse(is);
		} catch(Exception e) { throwIfError(9); }
		return res;
	}
	
	private byte[] fetchBlob(int id)
	{
		if(!hasFeature(4L)) throwIfError(1002);
		String args = "" + id;
		DataInputStream is = requestStream(urlBase, blobAction, args, 1 );
		byte[] res = null;
		try {
			res = new byte[readLength(is) ];
			is.readFully(res);
			applyResponse(is);
		} catch(Exception e) { throwIfError(9); }
		return res;
	}
	
	private byte[] fetchIndexedBlob(int id)
	{
		String args = "&index=" + id;
		DataInputStream is = requestStream(urlApi, indexAction, args, 1 );
		byte[] res = new byte[0];
		try {
			res = new byte[readLength(is) ];
			is.readFully(res);
			applyResponse(is);
		} catch(Exception e) { throwIfError(9); }
		return res;
	}
	private void uploadBlob(byte[] data, int index)
	{
		if(data == null) data = new byte[0];
		String args = "&data=" + 
		    NetworkUtil.urlEncode(new String(Encoder.encodeBytes(data) ) ) + 
		    	"&index=" + index;
		DataInputStream is = requestStream(urlApi, uploadAction, args, 1 );
		applyResponse(is);
	}
	
	private void saveState(String name, String descr, byte[] data){
		// The state bytes are encoded and then URL-encoded like the other binary args.
		if(!hasFeature(8L) ) throwIfError(1002);
		String args = "&name=" + NetworkUtil.urlEncode(name) +
		"&description=" + NetworkUtil.urlEncode(descr) + 
		"&data=" + NetworkUtil.urlEncode(new String(
			Encoder.encodeBytes(data) ) );
		DataInputStream is = requestStream(urlApi, saveAction, args, 1 );
		applyResponse(is);
	}
	
	private boolean checkFlag()
	{
		synchronized (sessionLock) {
		int cached;
		boolean result = false;
		if((cached = NetworkUtil.parseInt(getParam(""), -1)) == -1) {
			byte[] data;
			if((data = fetchIndexedBlob(-1)) != null && data.length >= 4) {
				result = true;
			}
			setParam("", result ? "1" : "0");
		} else {
			result = cached == 1;
		}
		return result;
		}
	}
	
	private void uploadState(){
		// Writes the version, the state, the length-prefixed achievement flags and the extras
		// under dataLock, then uploads after leaving that lock; restoreState reads the same
		// layout. A serialisation failure gives code 11.
		synchronized (sessionLock) {
		byte[] dat = null;
		
		synchronized(NetworkTask.dataLock) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				CacheWriter dos = new CacheWriter(baos);
				dos.writeInt(NetworkTask.dataVersion);
				
				writeState(dos, true);
				
				byte[] o = getAchievementFlags();
				
				dos.writeInt(o.length);
				dos.write(o);
				
				writeExtras(dos); 
				
				NetworkUtil.close(dos);
				dat = baos.toByteArray();
			
			} catch(Exception e) { dat = null; }
		}
		
		if(dat != null) {
			uploadBlob(dat, -1);
			setParam("", "1");
		} else throwIfError(11);
		}
	}
	
	private boolean restoreState(){
		// Returns false for a blob shorter than four bytes, a newer data version, a bad flags
		// length or any read error; on success the state, the flags and the extras are applied in
		// that order.
		synchronized(sessionLock) {
		byte[] data;
		boolean result = false;
		
		if( (data = fetchIndexedBlob(-1) ) != null && data.length >= 4) {
			synchronized (NetworkTask.dataLock) {
				try {
					ByteArrayInputStream in = new ByteArrayInputStream(data);
					CacheReader dis = new CacheReader(in);
					
					if(dis.readInt() > NetworkTask.dataVersion)
						return false;
					
					readState(dis);
					
					int size = dis.readInt();
					if(size < 0 || size > data.length) throw new Exception();
					byte[] tmp = new byte[size ];
					dis.readFully(tmp);
					mergeAchievementFlags(tmp);
					
					readExtras(dis);
					NetworkUtil.close(dis);
					
					result = true;
				}catch(Exception e) { }
			}
		}
		
		return result;
		}
	}
	
	public static String buildLaunchUrl() {
		// Null unless online, activated, support enabled, the setting on, a profile present and
		// the extra-URL mode off.
		if( !AppContext.isOnlineEnabled() ||
		    !AppContext.isActivated() ||
			!AppContext.isSupportEnabled() ||
			!Localization.getBoolean("", false) ||
			ProfileData.getInstance() == null || 
			AppContext.useExtraUrl() ) return null;
		String url;
		try {
			url = Localization.getString("SPRTURL");
			if(url == null) url = new String(defaultUrlBytes);
			String appCode = new String(AppContext.getAppCode());
			// The timestamp goes into both the hash and the encoded payload, so each call yields a
			// different URL.
			long ts = System.currentTimeMillis();
			long signature = HashUtil.hash(appCode + AppContext.getGameId()
				+ AppContext.getLanguage() + AppContext.getVersionCode()
				+ ts + AppContext.getExtraParams());
			url += Encoder.encodeString(
				"" + AppContext.getGameId() +
				"&lng=" + AppContext.getLanguage() +
				"" + AppContext.getVersionCode() + 
				"&port=" + signature +
				"" + ts + 
				"" + AppContext.getExtraParams()
			);
		} catch(Exception exc) {
			url = null;
		}
		return url;
	}
	
	public final void setIntValue(String key, int val){
		// A changed score clears the per-table sent mark that fetchRecordRank sets, so syncAll
		// sends the new score again.
		synchronized(NetworkTask.dataLock) {
			if( getIntValue(key) != val)
				setBoolean("" + key, false, false);
			super.setIntValue(key, val);
		}
	}
	public final byte[] mergeAchievementFlags(byte[] data){
		// A length mismatch or any differing byte clears the achievements-synced flag so syncAll
		// fetches again; local [1,0] against incoming [1,1] counts as changed.
		synchronized(NetworkTask.dataLock) {
		boolean modified = true;
		try {
			byte[] data1 = getAchievementFlags();
			if(data1.length != data.length) throw new Exception();
			else {
				for(int i = 0; i < data1.length; i++)
					if(data1[i] != data[i]) throw new Exception();
				modified = false;
			}
		}catch(Exception e) { }
		if(modified) 
			setBoolean("", false, false);
		return super.mergeAchievementFlags(data);
		}
	}
	
	public final void ensureSession(){
		// A user already logged in may log in again only when bit 64 is set; the null url makes
		// requestStream only run the login.
		if(isLoggedIn() && !hasFeature(64L) )
			throwIfError(1002);
		requestStream(null, loginAction, null, 1 );
	}
	private void fetchSmsCode(){
		// The recovery request uses method 2, so no password is sent; a cancelled login prompt
		// ends with 1001.
		if(fetchSecret() ) {
			applyResponse(requestStream(urlApi, passwordAction, null, 2 ) );
			return;
		}
		throwIfError(1001);
	}
	
	final void syncAll() {
		// Saves, then restores the server state into a second store with the same id and session,
		// and merges its flags back. It then uploads the merged state and finally sends
		// achievements and unsent positive scores, swallowing errors in that last step.
		while(!isLoggedIn())
			ensureSession();
		synchronized (sessionLock) {
		ErrorMessages ns;
		
		synchronized (NetworkTask.dataLock) {
			persist();
			(ns = ProfileData.createStore() ).setStoreId(getStoreId());
			if(sessionLoggedIn) {
				// Sharing the token and the per-session flag keeps the second store from logging
				// in again.
				ns.sessionLoggedIn = true;
				ns.setParam("sess", getParam("sess") );
			}
		}
		if(ns.restoreState() ) {
			mergeAchievementFlags(ns.getAchievementFlags());
			synchronized (NetworkTask.dataLock) {
				persist(); 
			}
		}
		
			Utils.sleep(100L);
			
			uploadState();
		
			try {
				if(hasFeature(1L) ) { 
					if(!getBoolean("", false) ) {
						fetchAchievements();
						persist();
					}
				}
		
				if(hasFeature(2L) ) {
					String[] list = getTableIds();
					for(int i = 0; i < list.length; i++)
						if(!getBoolean("" + list[i], false) )
							if(getIntValue(list[i]) > 0 )
								fetchRecordRank(list[i]);
				}
			}catch(Exception e) { }
	
		}
	}
}
