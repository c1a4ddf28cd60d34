/*
 * Runs a foreground service that repeatedly polls a server for events, shows each one as a
 * notification and reports its receipt back. Control flows from service_start to _poll, which
 * builds a JSON body from the stored install id and cursor and hands it to post on a background
 * thread. post raises "pollresult" back on the main thread, where _pollresult shows each event
 * through _showevent, saves the new cursor and polls again at once; on failure it arms the _retry
 * timer, whose tick polls again. The static _busy, _busyat and _seq fields gate new requests and
 * drop stale answers. The service stops itself whenever the stored notify setting is off.
 */
package ir.caltebex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.NotificationWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.collections.JSONParser;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class notifyservice extends  android.app.Service {
	/**
	 * Starts this service for any broadcast it receives, passing the received intent along as an
	 * extra of the start intent.
	 */
	public static class notifyservice_BR extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			BA.LogInfo("** Receiver (notifyservice) OnReceive **");
			android.content.Intent in = new android.content.Intent(context, notifyservice.class);
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			anywheresoftware.b4a.objects.ServiceHelper.StarterHelper.startServiceFromReceiver
					(context, in, false, BA.class);
		}

	}
    /**
     * Set in onCreate and cleared in onDestroy; _service_create reaches the instance's
     * ServiceHelper through it.
     */
    static notifyservice mostCurrent;
	/**
	 * Static, so it outlives a single service instance and is created only by the first onCreate
	 * in the process.
	 */
	public static BA processBA;
    private ServiceHelper _service;

    public static Class<?> getObject() {
        return notifyservice.class;
    }

    @Override
	public void onCreate() {
        super.onCreate();
        mostCurrent = this;
        // Process-level setup runs once per process; later creations reuse the existing BA, its
        // loaded subs and its globals.
        if (processBA == null) {
		    processBA = new BA(this, null, null, "ir.caltebex.app", "ir.caltebex.app.notifyservice");
            if (BA.isShellModeRuntimeCheck(processBA)) {
                processBA.raiseEvent2(null, true, "SHELL", false);
            }
            try {
                // Any failure in this reflective call aborts service creation with a
                // RuntimeException.
                Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            processBA.loadHtSubs(this.getClass());
	        ServiceHelper.init();
        }
        // A new helper is made for each instance because the previous one belonged to a destroyed
        // service.
        _service = new ServiceHelper(this);
        processBA.service = this;
        
        if (BA.isShellModeRuntimeCheck(processBA)) {
			processBA.raiseEvent2(null, true, "CREATE", true, "ir.caltebex.app.notifyservice", processBA, _service, anywheresoftware.b4a.keywords.Common.Density);
		}
        // If this returns false, service_create is not raised here; the deferred path in
        // onStartCommand raises it before the first start.
        if (ServiceHelper.StarterHelper.startFromServiceCreate(processBA, true)) {
			processBA.setActivityPaused(false);
            BA.LogInfo("*** Service (notifyservice) Create ***");
            processBA.raiseEvent(null, "service_create");
        }
        processBA.runHook("oncreate", this, null);
		BA.LogInfo("*** Service (notifyservice) Create completed ***");
    }
		@Override
	public void onStart(android.content.Intent intent, int startId) {
		// Legacy callback, routed into onStartCommand with zero flags and startId.
		onStartCommand(intent, 0, 0);
    }
    @Override
    public int onStartCommand(final android.content.Intent intent, int flags, int startId) {
		BA.LogInfo("*** Service (notifyservice) Started ***");
    	// When the helper cannot run the start now, the queued Runnable raises service_create and
    	// only then handleStart, keeping create before start.
    	if (!ServiceHelper.StarterHelper.onStartCommand(processBA, new Runnable() {
			public void run() {
                handleStart(intent);
            }
        })) {
		ServiceHelper.StarterHelper.addWaitForLayout(new Runnable() {
			public void run() {
		        processBA.setActivityPaused(false);
		        BA.LogInfo("** Service (notifyservice) Create **");
		        processBA.raiseEvent(null, "service_create");
		        handleStart(intent);
                ServiceHelper.StarterHelper.removeWaitForLayout();
			}
		});
        }
        processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
		BA.LogInfo("*** Service (notifyservice) Started completed ***");
        // The system will not recreate the service after killing it; _service_start schedules its
        // own restart instead.
        return android.app.Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(android.content.Intent rootIntent) {
    	super.onTaskRemoved(rootIntent);
    }
    private void handleStart(android.content.Intent intent) {
    	BA.LogInfo("** Service (notifyservice) Start **");
    	
    	// Looks up the handler loaded by loadHtSubs; a handler that takes a parameter receives the
    	// start intent wrapped.
    	java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
    	if (startEvent != null) {
    		if (startEvent.getParameterTypes().length > 0) {
    			anywheresoftware.b4a.objects.IntentWrapper iw = ServiceHelper.StarterHelper.handleStartIntent(intent, _service, processBA);
    			processBA.raiseEvent(null, "service_start", iw);
    		}
    		else {
    			processBA.raiseEvent(null, "service_start");
    		}
    	}
    }
    @Override
    public void onTimeout(int startId) {
    	BA.LogInfo("** Service (notifyservice) Timeout **");
        // The startId is passed to the service_timeout event inside a Map under the key "StartId".
        anywheresoftware.b4a.objects.collections.Map params = new anywheresoftware.b4a.objects.collections.Map();
        params.Initialize();
    	params.Put("StartId", startId);
    	processBA.raiseEvent(null, "service_timeout", params);
    }
    @Override
	public void onDestroy() {
        super.onDestroy();
		BA.LogInfo("** Service (notifyservice) Destroy **");
		processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
		mostCurrent = null;
		processBA.setActivityPaused(true);
        processBA.runHook("ondestroy", this, null);
    }

@Override
	public android.os.IBinder onBind(android.content.Intent intent) {
		return null;
	}

public anywheresoftware.b4a.keywords.Common __c = null;
public static int _fg_id = 0;
/**
 * Added to each event id to form its notification id, so event 5 becomes notification 1005 and
 * does not collide with foreground id 1.
 */
public static int _notify_id_base = 0;
public static String _api = "";
/**
 * Read timeout in milliseconds passed to post for the poll request.
 */
public static int _read_timeout = 0;
/**
 * True while a poll request is outstanding; _busyat holds its start time in milliseconds.
 */
public static boolean _busy = false;
public static long _busyat = 0L;
/**
 * Generation counter; each request carries the current value and only the matching answer is
 * handled.
 */
public static int _seq = 0;
public static anywheresoftware.b4a.objects.Timer _retry = null;
/**
 * Consecutive failed polls, reset to 0 after an answer is parsed and shown.
 */
public static int _fails = 0;
public ir.caltebex.app.main _main = null;
public ir.caltebex.app.store _store = null;
public static String  _poll() throws Exception{
// Returns at once while a request is outstanding.
if (_busy) { 
if (true) return "";};
_busy = anywheresoftware.b4a.keywords.Common.True;
_busyat = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
_seq = _seq+1;
// On first run the cursor is -1. NumberFormat2 with no fraction digits and no grouping writes the
// long as plain digits, so 12345 becomes "12345", not "12,345".
String _body = "{\"id\":\""+store._installid(processBA)+"\",\"cursor\":"+anywheresoftware.b4a.keywords.Common.NumberFormat2(store._cursor(processBA),1,0,0,anywheresoftware.b4a.keywords.Common.False)+",\"v\":\""+anywheresoftware.b4a.keywords.Common.Application.getVersionName()+"\"}";
// The request runs on a background thread; the answer comes back as the "pollresult" event
JavaObject _gc = new JavaObject();
// post is a static method of this class, called through JavaObject by its class name.
_gc.InitializeStatic(anywheresoftware.b4a.keywords.Common.Application.getPackageName()+".notifyservice");
// _seq goes to post and comes back unchanged as the first argument of pollresult.
_gc.RunMethod("post",new Object[]{_api,_body,_read_timeout,"pollresult",_seq});
return "";
}
/**
 * Runs on the main thread with the request's sequence number, the HTTP status or -1, and the body
 * or error text.
 */
public static String  _pollresult(int _gen,int _code,String _text) throws Exception{
anywheresoftware.b4a.objects.collections.Map _r = null;
anywheresoftware.b4a.objects.collections.List _ev = null;
int _n = 0;
int _i = 0;
long _cur = 0L;
// Answers to an older request are ignored
if (_gen!=_seq) { 
if (true) return "";};
_busy = anywheresoftware.b4a.keywords.Common.False;
// Checked on every answer, so turning notifications off stops polling at the next answer.
if (store._notifyon(processBA)==anywheresoftware.b4a.keywords.Common.False) { 
anywheresoftware.b4a.keywords.Common.StopService(processBA,"");
if (true) return "";
 };
// Expects an object with a numeric "cursor" and an "events" array of objects; a parse error or an
// unexpected type throws and is caught below, turning the code into -1.
if (_code==200) { 
try {
JSONParser _parser = new JSONParser();
_parser.Initialize(_text);
_r = _parser.NextObject();
_cur = BA.ObjectToLongNumber(_r.Get("cursor"));
_ev = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _r.Get("events"));
_n = _ev.getSize();
// Events are shown in array order before the cursor is saved; if showing one throws, the cursor is
// not advanced and the same events come back on the next poll.
for (; _i < _n;_i++){
_showevent((Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _ev.Get(_i)));
 }
;
// Writes only on change, because each set rewrites the whole settings file.
if (_cur!=store._cursor(processBA)) { 
store._setcursor(processBA,_cur);};
_fails = 0;
// Success polls again immediately; _busy was cleared above, so _poll proceeds.
_poll();
 } 
       catch (Exception e) {
			processBA.setLastException(e);
_code = -1;};
 };
if (_code!=200) { 
// Any other status counts as a failure, including -1 from a failed connection in post or from an
// answer that could not be read. Example: 1 failure waits 3 s, 5 wait 15 s, and 20 or more wait 60 s.
_fails = _fails+1;
// Back off by 3 seconds per failure, at most one minute
_retry.setInterval((long) (anywheresoftware.b4a.keywords.Common.Min(60,_fails*3)*1000));
// _retry_tick disables the timer before polling, so each failure fires exactly one retry.
_retry.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
return "";
}
public static String  _process_globals() throws Exception{
_api = "https://service.example/api/device/poll.php";
_read_timeout = 40000;
_fg_id = 1;
_notify_id_base = 1000;
_busy = false;
_busyat = 0L;
_seq = 0;
_fails = 0;
// Created here but only initialized in _service_create.
_retry = new anywheresoftware.b4a.objects.Timer();
return "";
}
public static String  _retry_tick() throws Exception{
// Disabled first so the timer acts as a one-shot.
_retry.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_poll();
return "";
}
/**
 * Initializes _retry with the event prefix "retry", so ticks reach _retry_tick, and puts the
 * service in the foreground with a minimum-importance ongoing notification that opens main.
 */
public static String  _service_create() throws Exception{
NotificationWrapper _n = null;
_retry.Initialize(processBA,"retry",5000);
mostCurrent._service.AutomaticForegroundMode = 1;
_n = new NotificationWrapper();
_n.Initialize2(NotificationManager.IMPORTANCE_MIN);
_n.setIcon(_smallicon());
_n.setOnGoingEvent(anywheresoftware.b4a.keywords.Common.True);
_n.SetInfoNew(processBA,BA.ObjectToCharSequence("GTA Center"),BA.ObjectToCharSequence("\u0628\u0647 \u062c\u06cc \u062a\u06cc \u0627\u06cc \u0633\u0646\u062a\u0631 \u062e\u0648\u0634 \u0627\u0648\u0645\u062f\u06cc:)"),main.getObject());
// Uses _fg_id (1), which lies below _notify_id_base, so no event notification can replace it.
mostCurrent._service.StartForeground(_fg_id,(Notification)(_n.getObject()));
return "";
}
public static String  _service_destroy() throws Exception{
// Stops the timer so no retry poll fires after the service is destroyed.
_retry.setEnabled(anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
if (store._notifyon(processBA)==anywheresoftware.b4a.keywords.Common.False) { 
anywheresoftware.b4a.keywords.Common.StopService(processBA,"");
if (true) return "";
 };
// Schedule the service again in ten minutes in case it gets killed
try {
// A failure to schedule the restart is recorded and ignored, so polling still proceeds.
anywheresoftware.b4a.keywords.Common.StartServiceAt(processBA,"",anywheresoftware.b4a.keywords.Common.DateTime.getNow()+600000L,anywheresoftware.b4a.keywords.Common.True);
 } 
       catch (Exception e) {
			processBA.setLastException(e);};
// A request that has been pending for over a minute is treated as lost
if (_busy) { 
// Example: a request started 90 seconds ago is dropped; the next _poll advances _seq, so its late
// answer is ignored.
if (anywheresoftware.b4a.keywords.Common.DateTime.getNow()-_busyat>60000L) { 
_busy = false;};
 };
_poll();
return "";
}
public static String  _service_taskremoved() throws Exception{
return "";
}
/**
 * Reports "received" for the event before showing it. The notification id is _notify_id_base plus
 * the event id, and the tag is that id, a "|" and the url, e.g. "1007|" when no url is given.
 */
public static String  _showevent(anywheresoftware.b4a.objects.collections.Map _e) throws Exception{
int _nid = 0;
String _dest = "";
String _img = "";
JavaObject _gc = null;
NotificationWrapper _n = null;
// ObjectToNumber throws on a non-numeric id, which aborts the rest of the batch in _pollresult.
_nid = (int) (BA.ObjectToNumber(_e.Get("id")));
_dest = BA.ObjectToString(_e.GetDefault("url",""));
_img = BA.ObjectToString(_e.GetDefault("image",""));
_gc = new JavaObject();
_gc.InitializeStatic(anywheresoftware.b4a.keywords.Common.Application.getPackageName()+".notifyservice");
_gc.RunMethod("report",new Object[]{"https://service.example/api/notification/event.php",store._installid(processBA),_nid,"received"});
// Only values starting with "http" are fetched; any other value, including the empty default,
// takes the plain path without an image.
if (_img.startsWith("http")) {
// showWithImage builds its own notification on a background thread, so the download does not block
// the main thread.
_gc.RunMethod("showWithImage",new Object[]{_notify_id_base+_nid,_e.Get("title"),_e.Get("body"),BA.NumberToString(_notify_id_base+_nid)+"|"+_dest,_img,_smallicon()});
 }else {
_n = new NotificationWrapper();
_n.Initialize2(NotificationManager.IMPORTANCE_HIGH);
_n.setIcon(_smallicon());
_n.SetInfo2New(processBA,BA.ObjectToCharSequence(_e.Get("title")),BA.ObjectToCharSequence(_e.Get("body")),BA.ObjectToCharSequence(BA.NumberToString(_notify_id_base+_nid)+"|"+_dest),main.getObject());
// Posting again with the same id replaces an earlier notification for the same event rather than
// adding a second.
_n.Notify(_notify_id_base+_nid);
 };
return "";
}
/**
 * Returns a drawable resource name, not an id; each caller resolves it.
 */
public static String  _smallicon() throws Exception{
JavaObject _gc = null;
_gc = new JavaObject();
_gc.InitializeStatic(anywheresoftware.b4a.keywords.Common.Application.getPackageName()+".notifyservice");
return BA.ObjectToString(_gc.RunMethod("smallIcon",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
}
public static String  smallIcon() {
	Context context = BA.applicationContext;
	// getIdentifier returns 0 when ic_stat is absent from the package, so the name falls back to
	// "icon".
	return (context.getResources().getIdentifier("ic_stat", "drawable",  context.getPackageName())>0)? "ic_stat" : "icon";
}
/**
 * Downloads the image and posts a high-importance notification on a daemon thread. A failed
 * download is swallowed and the notification still appears without a large icon; a failure while
 * posting shows nothing.
 */
public  static void  showWithImage(final int id, final String title, final String body, final String tag, final String image, final String icon) {
Thread thread = new Thread(new Runnable() { public void run() {
Context context = BA.applicationContext;
Bitmap bmp = null;
HttpURLConnection h = null;
try {
h = (HttpURLConnection) new URL(image).openConnection();
h.setConnectTimeout(8000);
h.setReadTimeout(8000);
h.setRequestProperty("User-Agent","CalteBexApp/service");
InputStream in = h.getInputStream();
// decodeStream returns null for data it cannot decode, leaving bmp null.
Bitmap src = BitmapFactory.decodeStream(in);
in.close();
if (src != null) {
// Shrink so that the longer side is at most 256 pixels
float scale = Math.min(1.0F, (float) 256 / Math.max(src.getWidth(), src.getHeight()));
// Example: 1024x512 gives scale 0.25 and becomes 256x128, while 200x100 keeps scale 1 and is used
// as is. Math.max(1, ...) keeps very thin sides at one pixel: 2000x4 scales its height to 0.512,
// which becomes 1.
if (scale < 1.0F) {
bmp = Bitmap.createScaledBitmap(src, Math.max(1, (int) (src.getWidth() * scale)), Math.max(1, (int) (src.getHeight() * scale)), true);
} else {
bmp = src;
}
}
 } 
       catch (Throwable e) {
 } finally {
if (h != null) { 
h.disconnect();};
 }
try {
NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
// The channel is created once and found on later calls; from SDK 26 the importance comes from the
// channel.
if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("gc_events") == null) {
nm.createNotificationChannel(new NotificationChannel("gc_events", "GTA Center", NotificationManager.IMPORTANCE_HIGH));
}
Intent intent = new Intent(context, Class.forName(context.getPackageName() + ".main"));
intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
// Carries the id|url tag to main under the Notification_Tag extra.
intent.putExtra("Notification_Tag", tag);
// IMMUTABLE exists only from SDK 23.
int piFlags = (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
// Using the notification id as request code keeps each event's PendingIntent distinct, so
// FLAG_UPDATE_CURRENT does not overwrite another event's extras.
PendingIntent pi = PendingIntent.getActivity(context, id, intent, piFlags);
Notification.Builder builder;
if (Build.VERSION.SDK_INT >= 26) {
builder = new Notification.Builder(context, "gc_events");
} else {
builder = new Notification.Builder(context);
}
// Resolves the icon name from _smallicon to a resource id here.
builder.setSmallIcon(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()))
.setContentTitle(title).setContentText(body)
.setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pi)
.setAutoCancel(true).setWhen(System.currentTimeMillis());
// Below SDK 26 there is no channel, so priority and defaults are set on the notification itself.
if (Build.VERSION.SDK_INT < 26) {
builder.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
}
if (bmp != null) {
builder.setLargeIcon(bmp);
}
nm.notify(id, builder.build());
 } 
       catch (Throwable e) {
 }
 }});
thread.setDaemon(true);
thread.start();
}
/**
 * Sends a POST whose JSON body holds the device id, the event id and the event type on a daemon
 * thread; the answer is discarded and every error is ignored.
 */
public  static void  report(final String url,final String device,final int nid,final String type) {
Thread thread = new Thread(new Runnable() { public void run() {
HttpURLConnection h = null;
try {
h = (HttpURLConnection) new URL(url).openConnection();
h.setConnectTimeout(10000);
h.setReadTimeout(10000);
h.setRequestMethod("POST");
h.setDoOutput(true);
h.setRequestProperty("Content-Type","application/json; charset=utf-8");
h.setRequestProperty("User-Agent","CalteBexApp/service");
OutputStream out = h.getOutputStream();
out.write(("{\"id\":\""+device+"\",\"nid\":"+nid+",\"type\":\""+type+"\"}").getBytes("UTF-8"));
out.close();
// Forces the request to be sent and waits for the status.
h.getResponseCode();
 } 
       catch (Exception e) {
 } finally {
if (h != null) { 
h.disconnect();};
 }
}});
thread.setDaemon(true);
thread.start();
}
public  static void  post(final String url,final String body,final int timeout,final String event, final int seq) {
Thread thread = new Thread(new Runnable() { public void run() {
// code is -1 when connecting, writing or reading fails, and _pollresult treats that as a failure.
int code = -1;
String text;
HttpURLConnection h = null;
try {
h = (HttpURLConnection) new URL(url).openConnection();
h.setConnectTimeout(15000);
h.setReadTimeout(timeout);
h.setRequestMethod("POST");
h.setDoOutput(true);
h.setRequestProperty("Content-Type","application/json; charset=utf-8");
h.setRequestProperty("User-Agent","CalteBexApp/service");
OutputStream out = h.getOutputStream();
out.write(body.getBytes("UTF-8"));
out.close();
code = h.getResponseCode();
InputStream in;
// For error statuses the body comes from getErrorStream, which can be null; a null stream gives
// empty text.
if (code >= 400) {
in = h.getErrorStream();
} else {
in = h.getInputStream();
}
if (in != null) { 
ByteArrayOutputStream buffer = new ByteArrayOutputStream();
byte[] chunk = new byte[4096];
while (true) {
int read = in.read(chunk);
// read returns -1 at the end of the stream, which ends the loop.
if (read <= 0) {
break;
}
buffer.write(chunk, 0, read);
}
in.close();
text = buffer.toString("UTF-8");
 } else {
text = "";
 };
 } 
       catch (Exception e) {
code = -1;
// On any exception the text holds the exception's description and the code is -1.
text = String.valueOf(e);
 } finally {
if (h != null) { 
h.disconnect();};
 }
;
// Hands sequence number, code and text to the main thread as the named event, so _pollresult runs
// there and not on this thread.
processBA.raiseEventFromDifferentThread(null, null, 0, event, false, new Object[]{seq, code, text});
 }});
thread.setDaemon(true);
thread.start();
}
}
