/*
 * Hosts a full-screen WebView that shows a remote site behind a splash panel, and wires the
 * activity lifecycle to the BA runtime, which raises the lower-case event subs below. On create,
 * the web view is set up through the public static helpers at the end of the class, called by name
 * through _jme. Any notification target is read from the starting intent, then the splash is built
 * and a check starts: online(), then a background ping whose status comes back as pingresult. A
 * 200 status loads _pendingurl and arms a 25 s timeout; pagefinished hides the splash, while
 * loaderror, a non-200 ping or the timeout show the offline message and the retry button. Static
 * fields (mostCurrent, processBA, the timers and the URLs) are shared by every instance, and the
 * helpers reach the live UI through them.
 */
package ir.caltebex.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4j.object.JavaObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Each Android callback first lets processBA run a named hook where one is called, then raises the
 * matching event sub; the subs are static and reach this instance's views through mostCurrent.
 */
public class main extends Activity implements B4AActivity{
	/**
	 * Set in onCreate and onResume and cleared in onPause unless dontPause is set, so it is null
	 * while no instance is between resume and pause.
	 */
	public static main mostCurrent;
	/**
	 * Reset in every onCreate and set by WaitForLayout, so afterFirstLayout runs at most once per
	 * creation.
	 */
	static boolean afterFirstLayout;
	/**
	 * True until the first activity_create of the process; passed on as FirstTime, so the static
	 * timers are initialized only once.
	 */
	static boolean isFirst = true;
    /**
     * Guards initializeProcessGlobals so the process-global subs run once per process.
     */
    private static boolean processGlobalsRun = false;
	BALayout layout;
	/**
	 * Built by the first onCreate of the process and reused by later instances; nearly every
	 * callback dereferences it.
	 */
	public static BA processBA;
    /**
     * Per-instance BA created in afterFirstLayout; it stays null until then, which onResume uses
     * to tell that creation is still waiting for layout.
     */
    BA activityBA;
    ActivityWrapper _activity;
    /**
     * Filled lazily by addMenuItem and read only when onCreateOptionsMenu builds the menu.
     */
    java.util.ArrayList<B4AMenuItem> menuItems;
	public static final boolean fullScreen = false;
	public static final boolean includeTitle = false;
    /**
     * Weak reference to an instance that paused without finishing; the next onCreate finishes it
     * so only one instance remains.
     */
    public static WeakReference<Activity> previousOne;
    /**
     * When true, onPause raises activity_pause but keeps mostCurrent and leaves the process
     * unpaused.
     */
    public static boolean dontPause;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        mostCurrent = this;
		// Only the first creation in a process builds processBA, loads the subs and sets the
		// device scale; later creations instead finish a leftover earlier instance.
		if (processBA == null) {
			processBA = new BA(this.getApplicationContext(), null, null, "ir.caltebex.app", "ir.caltebex.app.main");
			processBA.loadHtSubs(this.getClass());
	        float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
	        BALayout.setDeviceScale(deviceScale);
            
		}
		else if (previousOne != null) {
			Activity p = previousOne.get();
			// The p != this test keeps an instance from finishing itself.
			if (p != null && p != this) {
                BA.LogInfo("Killing previous instance (main).");
				p.finish();
			}
		}
        // The process stays marked paused until afterFirstLayout clears the flag just before
        // activity_resume.
        processBA.setActivityPaused(true);
        processBA.runHook("oncreate", this, null);
		// requestFeature must run before setContentView, which is why it comes before the layout
		// is set.
		if (!includeTitle) {
        	this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
		
        // Clears the weak activity BA until afterFirstLayout stores the new one for this instance.
        processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		afterFirstLayout = false;
        // Creation continues only after the layout has a size; the runnable is posted here only
        // when startFromActivity returns true.
        WaitForLayout wl = new WaitForLayout();
        if (anywheresoftware.b4a.objects.ServiceHelper.StarterHelper.startFromActivity(this, processBA, wl, true))
		    BA.handler.postDelayed(wl, 5);

	}

	/**
	 * Re-posts itself every 5 ms while the layout width is still 0, then pins the layout params to
	 * the measured size and runs afterFirstLayout; it stops early if that already happened or no
	 * instance is current.
	 */
	static class WaitForLayout implements Runnable {
		public void run() {
			if (afterFirstLayout || mostCurrent == null)
				return;
            if (mostCurrent.layout.getWidth() == 0) {
                BA.handler.postDelayed(this, 5);
                return;
            }
			// The measured pixels become fixed params, e.g. a layout measured at 1080 x 2200 gets
			// width 1080 and height 2200.
			mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
			mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
			afterFirstLayout = true;
			mostCurrent.afterFirstLayout();
		}
	}
	/**
	 * Builds the activity BA and wrapper, then raises in order: process globals, globals,
	 * activity_create and activity_resume; globals must come before activity_create because it
	 * creates the view wrappers that _activity_create initializes.
	 */
	private void afterFirstLayout() {
        if (this != mostCurrent)
			return;
		activityBA = new BA(this, layout, processBA, "ir.caltebex.app", "ir.caltebex.app.main");
        processBA.sharedProcessBA.activityBA = new java.lang.ref.WeakReference<BA>(activityBA);
        // View ids start again from 0 for each new instance.
        anywheresoftware.b4a.objects.ViewWrapper.lastId = 0;
        _activity = new ActivityWrapper(activityBA, "activity");
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        if (BA.isShellModeRuntimeCheck(processBA)) {
			// SHELL is raised only for the first creation in the process.
			if (isFirst)
				processBA.raiseEvent2(null, true, "SHELL", false);
			processBA.raiseEvent2(null, true, "CREATE", true, "ir.caltebex.app.main", processBA, activityBA, _activity, anywheresoftware.b4a.keywords.Common.Density, mostCurrent);
			_activity.reinitializeForShell(activityBA, "activity");
        }
        // initializeProcessGlobals does nothing after its first call, while initializeGlobals runs
        // for every instance and replaces the view wrappers.
        initializeProcessGlobals();		
        initializeGlobals();
        
        BA.LogInfo("** Activity (main) Create " + (isFirst ? "(first time)" : "") + " **");
        processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		// If mostCurrent changed while activity_create ran, this instance skips the resume step.
		if (this != mostCurrent)
			return;
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (main) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // invalidateOptionsMenu is called by reflection on API 11 and later so that
        // onCreateOptionsMenu runs again and adds the items collected during activity_create.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
			try {
				android.app.Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
        
	}
	@Override
	public void addMenuItem(B4AMenuItem item) {
		if (menuItems == null)
			menuItems = new ArrayList<B4AMenuItem>();
		menuItems.add(item);
	}
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
        try {
            if (processBA.subExists("activity_actionbarhomeclick")) {
            	Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
            			getClass().getMethod("getActionBar").invoke(this), true);
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
        if (processBA.runHook("oncreateoptionsmenu", this, new Object[] {menu}))
            return true;
		if (menuItems == null)
			return false;
		for (B4AMenuItem bmi : menuItems) {
			android.view.MenuItem mi = menu.add(bmi.title);
			if (bmi.drawable != null)
				mi.setIcon(bmi.drawable);
            if (android.os.Build.VERSION.SDK_INT >= 11) {
				try {
                    if (bmi.addToBar) {
				        // Items marked addToBar show in the action bar when there is room.
				        android.view.MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The listener raises the lower-cased event name plus _click, e.g. eventName "mnuSave"
			// raises mnusave_click.
			mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}
        
		return true;
	}   
 @Override
 public boolean onOptionsItemSelected(android.view.MenuItem item) {
    // The home button maps to activity_actionbarhomeclick; collected items are handled by their
    // own click listeners.
    if (item.getItemId() == android.R.id.home) {
        processBA.raiseEvent(null, "activity_actionbarhomeclick");
        return true;
    }
    else
        return super.onOptionsItemSelected(item); 
}
@Override
 public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The hook's result is ignored and true is returned so the menu can show.
    processBA.runHook("onprepareoptionsmenu", this, new Object[] {menu});
    return true;
    
 }
 protected void onStart() {
    super.onStart();
    processBA.runHook("onstart", this, null);
}
 protected void onStop() {
    super.onStop();
    processBA.runHook("onstop", this, null);
}
    public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       // The event is raised only when its sub exists.
       if (processBA.subExists("activity_windowfocuschanged"))
           processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
    }
	/**
	 * Raises the click event with the item title as sender and returns true to consume the click.
	 */
	private class B4AMenuItemsClickListener implements android.view.MenuItem.OnMenuItemClickListener {
		private final String eventName;
		public B4AMenuItemsClickListener(String eventName) {
			this.eventName = eventName;
		}
		public boolean onMenuItemClick(android.view.MenuItem item) {
			processBA.raiseEventFromUI(item.getTitle(), eventName + "_click");
			return true;
		}
	}
    /**
     * Returns the class object, the same form in which notifyservice.getObject() names a component
     * for StartService.
     */
    public static Class<?> getObject() {
		return main.class;
	}
    /**
     * Each is null until the first key event and then caches whether the sub exists, so subExists
     * runs once per instance.
     */
    private Boolean onKeySubExist = null;
    private Boolean onKeyUpSubExist = null;
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (processBA.runHook("onkeydown", this, new Object[] {keyCode, event}))
            return true;
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
			if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK &&
					android.os.Build.VERSION.SDK_INT >= 18) {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.kc = keyCode;
				BA.handler.post(hk);
				return true;
			}
			else {
				boolean res = new HandleKeyDelayed().runDirectly(keyCode);
				if (res)
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Runs activity_keypress; for the back key on the site's first page, hideCustom and canBack
	 * both return false, the sub returns False, and runDirectly finishes the activity.
	 */
	private class HandleKeyDelayed implements Runnable {
		int kc;
		public void run() {
			runDirectly(kc);
		}
		public boolean runDirectly(int keyCode) {
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
			// A null result is treated the same as true, so the key is consumed.
			if (res == null || res == true)
				return true;
			// An unhandled back key closes the activity.
			if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK) {
				finish();
				return true;
			}
			return false;
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        // Same pattern as onKeyDown: a hook, then activity_keyup, whose null or true result
        // consumes the key.
        if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
            return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
			if (res == null || res == true)
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
		// setIntent makes getIntent return this intent from now on, so a new notification tap is
		// seen on the next resume.
		this.setIntent(intent);
        processBA.runHook("onnewintent", this, new Object[] {intent});
	}
    @Override 
	public void onPause() {
		// Returns early before afterFirstLayout has built _activity and for an instance that is no
		// longer current.
		super.onPause();
        if (_activity == null)
            return;
        if (this != mostCurrent)
			return;
		anywheresoftware.b4a.Msgbox.dismiss(true);
        if (!dontPause)
            BA.LogInfo("** Activity (main) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        else
            BA.LogInfo("** Activity (main) Pause event (activity is not paused). **");
        if (mostCurrent != null)
            processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());		
        if (!dontPause) {
            processBA.setActivityPaused(true);
            mostCurrent = null;
        }

        // An instance that pauses without finishing is remembered so the next onCreate can finish
        // it.
        if (!activityBA.activity.isFinishing())
			previousOne = new WeakReference<Activity>(this);
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        processBA.runHook("onpause", this, null);
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
		// Clears the remembered instance so a later onCreate has nothing to finish.
		previousOne = null;
        processBA.runHook("ondestroy", this, null);
	}

	@Override 
	public void onResume() {
		// mostCurrent updates at once, but activity_resume is raised later by the posted
		// ResumeMessage.
		super.onResume();
        mostCurrent = this;
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
        	ResumeMessage rm = new ResumeMessage(mostCurrent); 
        	BA.handler.post(rm);
        }
        processBA.runHook("onresume", this, null);
	}
    /**
     * Holds the instance weakly; if by the time it runs another instance is current or none is, it
     * raises nothing, e.g. a pause right after resume clears mostCurrent and the message is
     * dropped.
     */
    private static class ResumeMessage implements Runnable {
    	private final WeakReference<Activity> activity;
    	public ResumeMessage(Activity activity) {
    		this.activity = new WeakReference<Activity>(activity);
    	}
		public void run() {
			if (mostCurrent == null || mostCurrent != activity.get())
				return;
		    processBA.setActivityPaused(false);
		    BA.LogInfo("** Activity (main) Resume **");
		    if (mostCurrent != null)
		        processBA.raiseEvent(mostCurrent._activity, "activity_resume", (Object[])null);
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
	      android.content.Intent data) {
		// processBA handles the result first; the hook receives the request and result codes but
		// not the data intent.
		processBA.onActivityResult(requestCode, resultCode, data);
        processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
	}
	/**
	 * Runs the globals sub, which replaces this instance's view wrappers and resets the shared
	 * load flags.
	 */
	private static void initializeGlobals() {
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
	}
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        for (int i = 0;i < permissions.length;i++) {
            Object[] o;
            // Each permission raises its own activity_permissionresult event.
            if (grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                o = new Object[] {permissions[i], true};
            else
                o = new Object[] {permissions[i], false};
            processBA.raiseEventFromDifferentThread(null,null, 0, "activity_permissionresult", true, o);
        }
            
    }

public anywheresoftware.b4a.keywords.Common __c = null;
/**
 * Created in setup; hideCustom calls its onHideCustomView.
 */
public static android.webkit.WebChromeClient chrome;
public anywheresoftware.b4a.objects.WebViewWrapper _wv = null;
/**
 * Last WebView passed to setup; activity() uses its context to find the activity that shows
 * dialogs.
 */
public static android.webkit.WebView webRef;
/**
 * Wraps the web view so it can be passed to the static helpers through _jme.
 */
public JavaObject _jwv = null;
/**
 * Initialized statically on this class in _activity_create, so RunMethod("name") calls the public
 * static helper of that name below.
 */
public JavaObject _jme = null;
public anywheresoftware.b4a.objects.RuntimePermissions _rp = null;
public static String _host = "";
public static String _root = "";
public static String _site = "";
/**
 * True once a page other than about: finishes loading; an error or a retry sets it back to false.
 */
public static boolean _loaded = false;
/**
 * Set by the first AskPermissions run and reset to false by the globals sub.
 */
public static boolean _askedperms = false;
/**
 * URL the next successful ping loads: the site by default, _root plus a notification path, or the
 * URL that last failed.
 */
public static String _pendingurl = "";
/**
 * Time the splash was built; HideSplash measures its 900 ms minimum from here.
 */
public static long _splashat = 0L;
/**
 * Index 0 to 2 of the filled dot in the splash animation.
 */
public static int _dotidx = 0;
public static int _bg = 0;
public anywheresoftware.b4a.objects.PanelWrapper _pnlsplash = null;
public anywheresoftware.b4a.objects.ImageViewWrapper _ivlogo = null;
public anywheresoftware.b4a.objects.LabelWrapper _lblname = null;
public anywheresoftware.b4a.objects.LabelWrapper _lbldots = null;
public anywheresoftware.b4a.objects.LabelWrapper _lblstatus = null;
public anywheresoftware.b4a.objects.ButtonWrapper _btnretry = null;
/**
 * Both timers are static and survive new instances, which is why they are initialized only when
 * FirstTime is true.
 */
public static anywheresoftware.b4a.objects.Timer _tmrdots = null;
public static anywheresoftware.b4a.objects.Timer _tmrtimeout = null;
public ir.caltebex.app.notifyservice _notifyservice = null;
public ir.caltebex.app.store _store = null;

/**
 * Runs the process-global subs of this activity and of the notifyservice and store modules once,
 * wrapping any exception in a RuntimeException.
 */
public static void initializeProcessGlobals() {
    if (processGlobalsRun)
        return;
    processGlobalsRun = true;
    try {
        _process_globals();
        notifyservice._process_globals();
        store._process_globals();
    } catch (Exception e) {
        throw new RuntimeException(e);
    }
}
/**
 * Builds the full-size web view and runs the helpers in a fixed order; watchErrors wraps whichever
 * WebViewClient is installed when it runs, so it comes after Initialize.
 */
public static String  _activity_create(boolean _firstTime) throws Exception{
String _target = "";
mostCurrent._activity.setColor(_bg);
mostCurrent._wv.Initialize(mostCurrent.activityBA,"wv");
mostCurrent._activity.AddView((android.view.View)(mostCurrent._wv.getObject()),0,0,anywheresoftware.b4a.keywords.Common.PerXToCurrent(100,mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.PerYToCurrent(100,mostCurrent.activityBA));
mostCurrent._wv.setColor(_bg);
mostCurrent._jwv = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), mostCurrent._wv.getObject());
// The package name plus ".main" names this class, so _jme reaches its static helpers.
mostCurrent._jme.InitializeStatic(anywheresoftware.b4a.keywords.Common.Application.getPackageName()+".main");
// The user agent gets a suffix made of a fixed name and the app's version name.
mostCurrent._jme.RunMethod("setup",new Object[]{mostCurrent._jwv.getObject()," CalteBexApp/"+anywheresoftware.b4a.keywords.Common.Application.getVersionName()});
mostCurrent._jme.RunMethod("watchKeyboard",new Object[]{mostCurrent._jwv.getObject()});
mostCurrent._jme.RunMethod("watchErrors",new Object[]{mostCurrent._jwv.getObject()});
// Stores the store module's install id as a cookie on _root before any page loads.
mostCurrent._jme.RunMethod("setInstallCookie",new Object[]{_root,mostCurrent._store._installid(mostCurrent.activityBA)});
if (_firstTime) { 
_tmrdots.Initialize(processBA,"tmrDots",350);
_tmrtimeout.Initialize(processBA,"tmrTimeout",25000);
 };
// For a notification tag ending in "/shop", the target is "/shop", not external, so _pendingurl
// becomes _root + "/shop"; a target starting with http is opened outside and _pendingurl stays
// _site.
_target = _consumetarget();
_pendingurl = _site;
if (_isexternaltarget(_target)) { 
_openexternal(_target);
 }else if(!_target.equals("")) { 
_pendingurl = _root+_target;
 };
// The splash must exist before _startcheck, which sets its labels and retry button.
_buildsplash();
_startcheck();
return "";
}
/**
 * The back key first closes a full-screen custom view, then steps back in web history, and
 * otherwise returns False so the activity finishes; every other key returns False.
 */
public static boolean  _activity_keypress(int _keycode) throws Exception{
if (_keycode==anywheresoftware.b4a.keywords.Common.KeyCodes.KEYCODE_BACK) { 
if (anywheresoftware.b4a.BA.ObjectToBoolean(mostCurrent._jme.RunMethod("hideCustom",(java.lang.Object[])(anywheresoftware.b4a.keywords.Common.Null)))) { 
if (true) return anywheresoftware.b4a.keywords.Common.True;
 }else {
if (anywheresoftware.b4a.BA.ObjectToBoolean(mostCurrent._jme.RunMethod("canBack",new Object[]{mostCurrent._jwv.getObject()}))) { 
mostCurrent._wv.Back();
if (true) return anywheresoftware.b4a.keywords.Common.True;
 };
 };
 };
if (true) return anywheresoftware.b4a.keywords.Common.False;
return false;
}
public static String  _activity_pause(boolean _userclosed) throws Exception{
// Cookies are flushed on each pause so they are kept if the process ends.
mostCurrent._jme.RunMethod("flushCookies",(java.lang.Object[])(anywheresoftware.b4a.keywords.Common.Null));
return "";
}
public static String  _activity_resume() throws Exception{
String _t = "";
// If the splash shows the retry button and the device is back online, the check restarts without a
// tap.
if (mostCurrent._pnlsplash.IsInitialized() && mostCurrent._pnlsplash.getVisible() && mostCurrent._btnretry.getVisible() && _isonline()) { 
_startcheck();
 };
_t = _consumetarget();
if (_isexternaltarget(_t)) { 
_openexternal(_t);
 }else if(!_t.equals("")) { 
// A target is loaded here only when a page is already shown; otherwise it becomes the pending URL
// that the check loads.
if (_loaded) { 
mostCurrent._wv.LoadUrl(_root+_t);
 }else {
_pendingurl = _root+_t;
 };
 };
// When the store reports notifications on, the notification service starts and the permission
// chain runs.
if (mostCurrent._store._notifyon(mostCurrent.activityBA)) { 
anywheresoftware.b4a.keywords.Common.StartService(processBA,notifyservice.getObject());
_askpermissions();
 };
return "";
}

/**
 * Starts the resumable sub, which returns here when it first waits or ends.
 */
public static void  _askpermissions() throws Exception{
ResumableSub_AskPermissions rsub = new ResumableSub_AskPermissions(null);
rsub.resume(processBA, null);
}
/**
 * A state machine: each case sets the next state, a return suspends it, and WaitFor re-enters it
 * at state 11 with the result of activity_permissionresult.
 */
public static class ResumableSub_AskPermissions extends BA.ResumableSub {
public ResumableSub_AskPermissions(ir.caltebex.app.main parent) {
this.parent = parent;
}
ir.caltebex.app.main parent;
String _permission;
boolean _result;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 3;
// Permissions are requested only once per process.
if (main._askedperms) { 
this.state = 3;
// Returning here ends the sub without reaching state 10, so the battery question is not asked
// again in this case.
if (true) return;}
if (true) break;

case 3:
this.state = 6;
main._askedperms = true;
if (true) break;

case 6:
this.state = 7;
if (true) break;

case 7:
this.state = 10;
// POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip straight to
// the battery step.
if (BA.ObjectToNumber(main.mostCurrent._jme.RunMethod("sdk",(java.lang.Object[])(anywheresoftware.b4a.keywords.Common.Null)))>=33) { 
this.state = 9;
}
if (true) break;

case 9:
this.state = 10;
main.mostCurrent._rp.CheckAndRequest(main.processBA,"android.permission.POST_NOTIFICATIONS");
anywheresoftware.b4a.keywords.Common.WaitFor("activity_permissionresult", main.processBA, this, null);
this.state = 11;
return;
case 11:
this.state = 10;
// The event's permission name and granted flag arrive in result.
_permission = (String) result[0];
_result = (Boolean) result[1];
if (true) break;

case 10:
this.state = -1;
// Every run that gets past the first check ends by asking about the battery exemption, whether or
// not the permission was granted.
main._askbatteryexemption();
if (true) break;

            }
        }
    }
}
public static void  _activity_permissionresult(String _permission,boolean _result) throws Exception{
}
/**
 * Skips the question when the stored "battery_asked" flag is "1" or the package already ignores
 * battery optimizations; the flag is saved before the dialog, so the question is asked at most
 * once, and the answer arrives later as batteryanswer.
 */
public static String  _askbatteryexemption() throws Exception{
JavaObject _ctx = null;
JavaObject _pm = null;
if (mostCurrent._store._getstr(mostCurrent.activityBA,"battery_asked","0").equals("1")) { 
if (true) return "";};
_ctx = new JavaObject();
_ctx.InitializeContext(processBA);
_pm = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _ctx.RunMethod("getSystemService",new Object[]{"power"}));
if (anywheresoftware.b4a.BA.ObjectToBoolean(_pm.RunMethod("isIgnoringBatteryOptimizations",new Object[]{anywheresoftware.b4a.keywords.Common.Application.getPackageName()}))) { 
if (true) return "";
 };
mostCurrent._store._setstr(mostCurrent.activityBA,"battery_asked","1");
mostCurrent._jme.RunMethod("ask",new Object[]{"\u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627","\u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0628\u0647\u200c\u0645\u0648\u0642\u0639 \u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627 \u0648\u0642\u062a\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0633\u062a\u0647 \u0627\u0633\u062a\u060c \u0644\u0627\u0632\u0645 \u0627\u0633\u062a \u0645\u062d\u062f\u0648\u062f\u06cc\u062a \u0628\u0627\u062a\u0631\u06cc \u0628\u0631\u0627\u06cc \u00abGTA Center\u00bb \u0628\u0631\u062f\u0627\u0634\u062a\u0647 \u0634\u0648\u062f. \u062f\u0631 \u067e\u0646\u062c\u0631\u0647\u0654 \u0628\u0639\u062f \u06af\u0632\u06cc\u0646\u0647\u0654 \u00ab\u0627\u062c\u0627\u0632\u0647 \u062f\u0627\u062f\u0646\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f.","\u0627\u062f\u0627\u0645\u0647","\u0628\u0639\u062f\u0627\u064b","batteryanswer"});
return "";
}
/**
 * Only a yes opens the system request for this package; a failure to start it is kept as the last
 * exception.
 */
public static String  _batteryanswer(boolean _yes) throws Exception{
anywheresoftware.b4a.objects.IntentWrapper _i = null;
if (anywheresoftware.b4a.keywords.Common.Not(_yes)) { 
if (true) return "";};
try { 
_i = new anywheresoftware.b4a.objects.IntentWrapper();
_i.Initialize("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS","package:"+anywheresoftware.b4a.keywords.Common.Application.getPackageName());
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,_i.getObject());
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
return "";
}
public static String  _btnretry_click() throws Exception{
// Clearing _loaded first means a timeout during the new check is reported again.
_loaded = anywheresoftware.b4a.keywords.Common.False;
_startcheck();
return "";
}
/**
 * Lays everything out from _y, 25% of the height; on a 2000 px tall screen _y is 500, so at
 * density 2 the name label starts at 500 + 256 = 756 px.
 */
public static String  _buildsplash() throws Exception{
int _y = 0;
anywheresoftware.b4a.keywords.constants.TypefaceWrapper _yekan = null;
anywheresoftware.b4a.keywords.constants.TypefaceWrapper _yekanbold = null;
anywheresoftware.b4a.objects.CSBuilder _cs = null;
mostCurrent._pnlsplash.Initialize(mostCurrent.activityBA,"pnlSplash");
mostCurrent._activity.AddView((android.view.View)(mostCurrent._pnlsplash.getObject()),0,0,anywheresoftware.b4a.keywords.Common.PerXToCurrent(100,mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.PerYToCurrent(100,mostCurrent.activityBA));
mostCurrent._pnlsplash.setColor(_bg);
_y = anywheresoftware.b4a.keywords.Common.PerYToCurrent(25,mostCurrent.activityBA);
// System fonts are the fallback when the bundled fonts cannot be loaded.
_yekan = (anywheresoftware.b4a.keywords.constants.TypefaceWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.constants.TypefaceWrapper(), anywheresoftware.b4a.keywords.constants.TypefaceWrapper.DEFAULT);
_yekanbold = (anywheresoftware.b4a.keywords.constants.TypefaceWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.constants.TypefaceWrapper(), anywheresoftware.b4a.keywords.constants.TypefaceWrapper.DEFAULT_BOLD);
try { 
_yekan = (anywheresoftware.b4a.keywords.constants.TypefaceWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.constants.TypefaceWrapper(), anywheresoftware.b4a.keywords.constants.TypefaceWrapper.LoadFromAssets("yekanbakh-regular.ttf"));
_yekanbold = (anywheresoftware.b4a.keywords.constants.TypefaceWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.constants.TypefaceWrapper(), anywheresoftware.b4a.keywords.constants.TypefaceWrapper.LoadFromAssets("yekanbakh-bold.ttf"));
 } 
       catch (Exception e) {
			processBA.setLastException(e);
// The log entry carries the load error's message and the build continues with the system fonts.
anywheresoftware.b4a.keywords.Common.LogImpl("11048588","Yekan Bakh font not loaded: "+anywheresoftware.b4a.keywords.Common.LastException(mostCurrent.activityBA).getMessage(),0);
 };
mostCurrent._ivlogo.Initialize(mostCurrent.activityBA,"");
// The 112 dip logo is centered by starting 56 dip left of the middle.
mostCurrent._pnlsplash.AddView((android.view.View)(mostCurrent._ivlogo.getObject()),anywheresoftware.b4a.keywords.Common.PerXToCurrent(50,mostCurrent.activityBA)-anywheresoftware.b4a.keywords.Common.DipToCurrent(56),_y,anywheresoftware.b4a.keywords.Common.DipToCurrent(112),anywheresoftware.b4a.keywords.Common.DipToCurrent(112));
mostCurrent._jme.RunMethod("setLogo",new Object[]{mostCurrent._ivlogo.getObject()});
mostCurrent._lblname.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblname.setGravity(anywheresoftware.b4a.keywords.Common.Gravity.CENTER);
mostCurrent._lblname.setTextSize(26);
mostCurrent._lblname.setTypeface(_yekanbold.getObject());
_cs = new anywheresoftware.b4a.objects.CSBuilder();
// The name label is built from two spans, each with its own color.
_cs.Initialize().Color(0xffff6ec7).Append(BA.ObjectToCharSequence("\u062c\u06cc \u062a\u06cc \u0627\u06cc ")).Color(0xff7cf5e3).Append(BA.ObjectToCharSequence("\u0633\u0646\u062a\u0631")).PopAll();
mostCurrent._lblname.setText(BA.ObjectToCharSequence(_cs.getObject()));
mostCurrent._pnlsplash.AddView((android.view.View)(mostCurrent._lblname.getObject()),0,_y+anywheresoftware.b4a.keywords.Common.DipToCurrent(128),anywheresoftware.b4a.keywords.Common.PerXToCurrent(100,mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.DipToCurrent(44));
mostCurrent._lbldots.Initialize(mostCurrent.activityBA,"");
mostCurrent._lbldots.setGravity(anywheresoftware.b4a.keywords.Common.Gravity.CENTER);
mostCurrent._lbldots.setTextSize(20);
mostCurrent._lbldots.setTextColor(0xffff6ec7);
mostCurrent._lbldots.setTypeface(_yekan.getObject());
mostCurrent._lbldots.setText(BA.ObjectToCharSequence("\u25cf  \u25cb  \u25cb"));
mostCurrent._pnlsplash.AddView((android.view.View)(mostCurrent._lbldots.getObject()),0,_y+anywheresoftware.b4a.keywords.Common.DipToCurrent(184),anywheresoftware.b4a.keywords.Common.PerXToCurrent(100,mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.DipToCurrent(32));
mostCurrent._lblstatus.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblstatus.setGravity(anywheresoftware.b4a.keywords.Common.Gravity.CENTER);
mostCurrent._lblstatus.setTextSize(14);
mostCurrent._lblstatus.setTextColor(0xff9c93b8);
mostCurrent._lblstatus.setTypeface(_yekan.getObject());
mostCurrent._pnlsplash.AddView((android.view.View)(mostCurrent._lblstatus.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent(24),_y+anywheresoftware.b4a.keywords.Common.DipToCurrent(224),anywheresoftware.b4a.keywords.Common.PerXToCurrent(100,mostCurrent.activityBA)-anywheresoftware.b4a.keywords.Common.DipToCurrent(48),anywheresoftware.b4a.keywords.Common.DipToCurrent(48));
mostCurrent._btnretry.Initialize(mostCurrent.activityBA,"btnRetry");
mostCurrent._btnretry.setText(BA.ObjectToCharSequence("\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647"));
mostCurrent._btnretry.setColor(0xffff2e92);
mostCurrent._btnretry.setTextColor(0xff0a0818);
mostCurrent._btnretry.setTypeface(_yekanbold.getObject());
// The retry button stays hidden until _showoffline shows it.
mostCurrent._btnretry.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._pnlsplash.AddView((android.view.View)(mostCurrent._btnretry.getObject()),anywheresoftware.b4a.keywords.Common.PerXToCurrent(50,mostCurrent.activityBA)-anywheresoftware.b4a.keywords.Common.DipToCurrent(90),_y+anywheresoftware.b4a.keywords.Common.DipToCurrent(280),anywheresoftware.b4a.keywords.Common.DipToCurrent(180),anywheresoftware.b4a.keywords.Common.DipToCurrent(48));
_splashat = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
return "";
}
/**
 * Reads the notification tag from the starting intent and returns a URL or path to open, or ""
 * when there is none or it is malformed.
 */
public static String  _consumetarget() throws Exception{
anywheresoftware.b4a.objects.IntentWrapper _in = null;
String _tag = "";
int _sep = 0;
JavaObject _ctx = null;
int _id = 0;
JavaObject _nm = null;
JavaObject _manager = null;
String _u = "";
_in = mostCurrent._activity.GetStartingIntent();
if (_in.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
if (_in.HasExtra("Notification_Tag")==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
// The tag has the form "<notification id>|<target url>"; it is consumed only once.
_tag = BA.ObjectToString(_in.GetExtra("Notification_Tag"));
// Clearing the extra stops each later activity_resume from reopening the same target: HasExtra is
// still true, but "" has no separator and returns "".
_in.PutExtra("Notification_Tag","");
_sep = _tag.indexOf("|");
// A missing separator or an empty id is rejected, e.g. "|/x" gives _sep 0.
if (_sep<1) { 
if (true) return "";};
_ctx = new JavaObject();
_ctx.InitializeContext(processBA);
// The id is parsed as a double and truncated, so "12|..." gives 12; a non-numeric id throws.
_id = (int) (Double.parseDouble(_tag.substring(0,_sep)));
// Ids above 1000 belong to server notifications whose clicks are reported.
if (_id>notifyservice._notify_id_base) { 
_nm = new JavaObject();
_nm.InitializeStatic(anywheresoftware.b4a.keywords.Common.Application.getPackageName()+".notifyservice");
_nm.RunMethod("report",new Object[]{_root+"/api/notification/event.php",mostCurrent._store._installid(mostCurrent.activityBA),_id-notifyservice._notify_id_base,"click"});
 };
_manager = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _ctx.RunMethod("getSystemService",new Object[]{"notification"}));
_manager.RunMethod("cancel",new Object[]{_id});
_u = _tag.substring(_sep+1);
// Accepted targets are absolute http or https URLs and paths starting with a single "/";
// "//host/x" and "news" both return "".
if (_u.startsWith("http://") || _u.startsWith("https://") || (_u.startsWith("/") && _u.startsWith("//")==anywheresoftware.b4a.keywords.Common.False)) { 
if (true) return _u;};
if (true) return "";
return "";
}
/**
 * Runs for every new instance, replacing the view wrappers and resetting the shared load state.
 */
public static String  _globals() throws Exception{
mostCurrent._wv = new anywheresoftware.b4a.objects.WebViewWrapper();
mostCurrent._jwv = new JavaObject();
mostCurrent._jme = new JavaObject();
mostCurrent._rp = new anywheresoftware.b4a.objects.RuntimePermissions();
_loaded = anywheresoftware.b4a.keywords.Common.False;
_askedperms = anywheresoftware.b4a.keywords.Common.False;
_pendingurl = "";
_splashat = 0L;
_dotidx = 0;
mostCurrent._pnlsplash = new anywheresoftware.b4a.objects.PanelWrapper();
mostCurrent._ivlogo = new anywheresoftware.b4a.objects.ImageViewWrapper();
mostCurrent._lblname = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lbldots = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._lblstatus = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._btnretry = new anywheresoftware.b4a.objects.ButtonWrapper();
return "";
}
public static void  _hidesplash() throws Exception{
ResumableSub_HideSplash rsub = new ResumableSub_HideSplash(null);
rsub.resume(processBA, null);
}
/**
 * Returns early when the splash is not built or already hidden; otherwise it stops the timeout,
 * waits out the rest of the 900 ms, fades the splash over 250 ms and stops the dots.
 */
public static class ResumableSub_HideSplash extends BA.ResumableSub {
public ResumableSub_HideSplash(ir.caltebex.app.main parent) {
this.parent = parent;
}
ir.caltebex.app.main parent;
long _wait = 0L;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 3;
if (anywheresoftware.b4a.keywords.Common.Not(main.mostCurrent._pnlsplash.IsInitialized())) { 
this.state = 3;
if (true) return ;}
if (true) break;

case 3:
this.state = 6;
if (true) break;

case 6:
this.state = 7;
if (true) break;

case 7:
this.state = 12;
if (anywheresoftware.b4a.keywords.Common.Not(main.mostCurrent._pnlsplash.getVisible())) { 
this.state = 9;
}
if (true) break;

case 9:
this.state = 12;
if (true) return ;
if (true) break;

case 12:
this.state = 13;
main._tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.False);
// The splash stays visible for at least 900 ms.
_wait = 900-(anywheresoftware.b4a.keywords.Common.DateTime.getNow()-main._splashat);
if (true) break;

case 13:
this.state = 18;
// A page that finishes 300 ms after the splash was built waits 600 ms; one that finishes after 900
// ms or more does not sleep.
if (_wait>0) { 
this.state = 15;
}
if (true) break;

case 15:
this.state = 18;
anywheresoftware.b4a.keywords.Common.Sleep(main.mostCurrent.activityBA,this,(int) (_wait));
this.state = 19;
return;
case 19:
this.state = 18;
 if (true) break;

case 18:
this.state = -1;
main.mostCurrent._pnlsplash.SetVisibleAnimated(250,anywheresoftware.b4a.keywords.Common.False);
main._tmrdots.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if (true) break;

            }
        }
    }
}
/**
 * Every string starting with "http" counts, including the site's own absolute URLs; paths starting
 * with "/" do not.
 */
public static boolean  _isexternaltarget(String _u) throws Exception{
if (true) return _u.startsWith("http");
return false;
}
public static boolean  _isonline() throws Exception{
// Delegates to the static online() helper through _jme.
return anywheresoftware.b4a.BA.ObjectToBoolean(mostCurrent._jme.RunMethod("online",(java.lang.Object[])(anywheresoftware.b4a.keywords.Common.Null)));
}
/**
 * Raised through reportError; an http URL that failed becomes the pending URL so a retry reloads
 * it, and the message depends on whether the device is still online.
 */
public static String  _loaderror(String _desc,String _failedurl) throws Exception{
_loaded = anywheresoftware.b4a.keywords.Common.False;
if (_failedurl.startsWith("http")) { 
_pendingurl = _failedurl;};
mostCurrent._pnlsplash.setVisible(anywheresoftware.b4a.keywords.Common.True);
_showoffline(BA.ObjectToString(((_isonline())?("\u062e\u0637\u0627 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0633\u0631\u0648\u0631."):("\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a."))));
return "";
}
/**
 * Hands the URL to any app that can view it; a failure to start one is kept as the last exception.
 */
public static String  _openexternal(String _u) throws Exception{
anywheresoftware.b4a.objects.IntentWrapper _in = null;
try { 
_in = new anywheresoftware.b4a.objects.IntentWrapper();
_in.Initialize("android.intent.action.VIEW",_u);
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,_in.getObject());
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
return "";
}
/**
 * Status -1 from a failed connection and any status other than 200 show the offline message; 200
 * arms the timeout and loads the pending URL.
 */
public static String  _pingresult(int _status) throws Exception{
if (_status==200) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc..."));
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._wv.LoadUrl(_pendingurl);
 }else {
_showoffline("\u0633\u0631\u0648\u0631 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a. \u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062e\u0648\u062f \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f.");
 };
return "";
}
/**
 * Builds the site URLs from _host and creates the two static timers.
 */
public static String  _process_globals() throws Exception{
_host = "webapp.example";
_root = "https://"+_host;
_site = _root+"/app/";
_bg = 0xff0a0818;
_tmrdots = new anywheresoftware.b4a.objects.Timer();
_tmrtimeout = new anywheresoftware.b4a.objects.Timer();
return "";
}
/**
 * Stops both timers and swaps the dots for the message and the retry button.
 */
public static String  _showoffline(String _msg) throws Exception{
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_tmrdots.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._lbldots.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence(_msg));
mostCurrent._btnretry.setVisible(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Resets the splash to its checking state; the timeout stays off during the ping and is armed only
 * by _pingresult.
 */
public static String  _startcheck() throws Exception{
mostCurrent._btnretry.setVisible(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._lbldots.setVisible(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0627\u062a\u0635\u0627\u0644..."));
_tmrdots.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if (_isonline()==anywheresoftware.b4a.keywords.Common.False) { 
_showoffline("\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a.");
if (true) return "";
 };
// The result arrives asynchronously in pingResult.
mostCurrent._jme.RunMethod("ping",new Object[]{_root+"/api/ping.php","pingresult"});
return "";
}
/**
 * Every 350 ms the filled dot moves one place: index 0, 1, 2, then back to 0.
 */
public static String  _tmrdots_tick() throws Exception{
String[] _bullets = {"\u25cf  \u25cb  \u25cb", "\u25cb  \u25cf  \u25cb", "\u25cb  \u25cb  \u25cf"};
_dotidx = (_dotidx+1)%3;
mostCurrent._lbldots.setText(BA.ObjectToCharSequence(_bullets[_dotidx]));
return "";
}
/**
 * Disables itself so it fires once; a page that has already loaded is left alone.
 */
public static String  _tmrtimeout_tick() throws Exception{
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if (_loaded) { 
if (true) return "";};
_showoffline("\u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u0628\u06cc\u0634 \u0627\u0632 \u062d\u062f \u0637\u0648\u0644 \u06a9\u0634\u06cc\u062f.");
return "";
}
/**
 * Clamps the web view height to the activity height, e.g. h 1200 with a 2000 px screen gives 1200,
 * and h 2400 gives 2000.
 */
public static String  _visibleheight(int _h) throws Exception{
mostCurrent._wv.setHeight((int) anywheresoftware.b4a.keywords.Common.Min(_h,anywheresoftware.b4a.keywords.Common.PerYToCurrent(100,mostCurrent.activityBA)));
return "";
}
/**
 * Returning false lets the web view load the URL; any other URL is handed to another app and true
 * is returned even if that fails.
 */
public static boolean  _wv_overrideurl(String _url) throws Exception{
String _inside = "";
anywheresoftware.b4a.objects.IntentWrapper _in = null;
_inside = "https://"+_host;
if (_url.equals(_inside) || _url.startsWith(_inside+"/") || _url.startsWith(_inside+"?") || _url.startsWith(_inside+"#")) { 
if (true) return anywheresoftware.b4a.keywords.Common.False;
 };
// Links outside the site open in an external app.
try { 
_in = new anywheresoftware.b4a.objects.IntentWrapper();
_in.Initialize("android.intent.action.VIEW",_url);
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,_in.getObject());
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
if (true) return anywheresoftware.b4a.keywords.Common.True;
return false;
}
public static String  _wv_pagefinished(String _url) throws Exception{
// about: pages are skipped, so the about:blank that reportError loads does not hide the splash.
if (_url.startsWith("about:")) { 
if (true) return "";};
_loaded = anywheresoftware.b4a.keywords.Common.True;
_hidesplash();
return "";
}
public static boolean  _pnlsplash_touch(int _action,float _x,float _y) throws Exception{
// Consumes touches so they do not reach the web view under the splash.
return true;
}

/**
 * True only while an instance is between resume and pause.
 */
public static boolean isAnyActivityVisible() {
return main.mostCurrent != null;}

/**
 * Client that watchErrors found on the web view; its callbacks are delegated to.
 */
private static WebViewClient origClient;

/**
 * Cached by font() after the first successful load.
 */
private static android.graphics.Typeface fontRegular, fontBold;

/**
 * Works on a dialog that has already been shown, as every caller passes show()'s result; title,
 * message and buttons get the bundled fonts and the layout is set right to left, each view skipped
 * when missing.
 */
private static android.app.AlertDialog styleDialog(final android.app.AlertDialog d) {
	d.getWindow().getDecorView().setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
	android.widget.TextView msg = (android.widget.TextView) d.findViewById(android.R.id.message);
	if (msg != null) {
		msg.setTypeface(font(false));
		msg.setTextDirection(android.view.View.TEXT_DIRECTION_RTL);
	}

	// The title view is looked up by name; 0 means no such id, so the title is left unstyled.
	int titleId = d.getContext().getResources().getIdentifier("alertTitle", "id", "android");
	android.widget.TextView title = titleId > 0 ? (android.widget.TextView) d.findViewById(titleId) : null;
	if (title != null) {
		title.setTypeface(font(true));
	}

	int[] buttons = new int[] { android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE };
	
	for (int i = 0; i < buttons.length; i++) {
		android.widget.Button b = d.getButton(buttons[i]);
		if (b != null) {
			b.setTypeface(font(true));
		}
	}
	return d;
}

/**
 * Replaces the failed page with about:blank and raises loaderror with the description and URL.
 */
private static void reportError(android.webkit.WebView view, String desc, String url) {
	view.stopLoading();
	view.loadUrl("about:blank");
	processBA.raiseEventFromDifferentThread(null, null, 0, "loaderror", false, new Object[]{desc, url});
}

/**
 * Reports whether the active network has internet capability; no active network gives false, and
 * any exception counts as online, so the ping decides.
 */
public static boolean online() {
	try {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
			BA.applicationContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.Network n = cm.getActiveNetwork();
		if (n == null) return false;
		android.net.NetworkCapabilities c = cm.getNetworkCapabilities(n);
		return c != null && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
	} catch (Throwable t) {
		return true;
	}
}

/**
 * Non-null while a full-screen custom view from the page is attached to the decor view.
 */
private static View customView;

private static WebChromeClient.CustomViewCallback customCb;

/**
 * The decor view's UI flags before the custom view, restored when it is hidden.
 */
private static int savedUiFlags;

/**
 * Returns false when no custom view is shown, so the back key falls through to web history.
 */
public static boolean hideCustom() {
	if (customView == null) {
		return false;
	}
	chrome.onHideCustomView();
	return true;
}

public static boolean canBack(android.webkit.WebView w) {
	return w.canGoBack();
}

/**
 * Configures the settings, a user agent suffix, first-party cookies only, a chrome client for
 * dialogs and full-screen views, and a download listener.
 */
public static void setup(android.webkit.WebView w, String uaSuffix) {
	android.webkit.WebSettings s = w.getSettings();
	s.setJavaScriptEnabled(true);
	s.setDomStorageEnabled(true);
	s.setMediaPlaybackRequiresUserGesture(false);
	s.setAllowFileAccess(false);
	s.setAllowContentAccess(false);
	s.setSupportZoom(false);
	s.setBuiltInZoomControls(false);
	// Pages loaded over https may not load http subresources.
	s.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
	s.setUserAgentString(s.getUserAgentString() + uaSuffix);
	
    w.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
	android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
	cm.setAcceptCookie(true);
	cm.setAcceptThirdPartyCookies(w, false);
	webRef = w;
	chrome = new WebChromeClient() {

		@Override
		public boolean onJsAlert(android.webkit.WebView view, String url, String message, final android.webkit.JsResult result) {
			// With no activity the JS call is cancelled so the page's alert returns.
			final Activity a = activity();
			if (a == null) {
				result.cancel();
				return true;
			}

			// The dialog cannot be cancelled, so the JsResult is completed only through its
			// button.
			styleDialog(new android.app.AlertDialog.Builder(a, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setMessage(message).setCancelable(false)
				.setPositiveButton("\u0628\u0627\u0634\u0647", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which) {
					result.confirm();
				}
			}).show());

			return true;
		}

		@Override
		public boolean onJsConfirm(android.webkit.WebView view, String url, String message, final android.webkit.JsResult result) {
			final Activity a = activity();
			if (a == null) {
				result.cancel();
				return true;
			}

			// Positive confirms and negative cancels, so the page's confirm() gets true or false.
			styleDialog(new android.app.AlertDialog.Builder(a, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setMessage(message).setCancelable(false)
				.setPositiveButton("\u062a\u0623\u06cc\u06cc\u062f", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which) {
					result.confirm();
				}
			}).setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which) {
					result.cancel();
				}
			}).show());

			return true;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			final Activity a = activity();
			// A second custom view while one is shown, or one with no activity, is closed at once
			// through its callback.
			if (customView != null || a == null) {
				callback.onCustomViewHidden();
				return;
			}
			customView = view;
			customCb = callback;
			android.view.View root = a.getWindow().getDecorView();
			savedUiFlags = root.getSystemUiVisibility();
			((android.widget.FrameLayout) root).addView(view,
					new android.widget.FrameLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			// Hides the navigation and status bars while the custom view fills the screen.
			root.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
					| android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		@Override
		public void onHideCustomView() {
			Activity a = activity();
			if (customView == null || a == null) return;
			android.view.View root = a.getWindow().getDecorView();
			((android.widget.FrameLayout) root).removeView(customView);
			root.setSystemUiVisibility(savedUiFlags);
			customView = null;
			// The page's callback is told last, after the view is removed and the flags restored.
			if (customCb != null) customCb.onCustomViewHidden();
			customCb = null;
		}
	};
	w.setWebChromeClient(chrome);
	w.setDownloadListener(new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
			startDownload(url, ua, cd, mime);
		}
	});
}

public static void flushCookies() {
	android.webkit.CookieManager.getInstance().flush();
}

/**
 * WebView.getWebViewClient exists only from API 26, so older devices keep the existing client and
 * report no load errors.
 */
public static void watchErrors(android.webkit.WebView w) {
	if (Build.VERSION.SDK_INT < 26) return;
	// Wraps the existing client so that main-frame load errors can be reported.
	origClient = w.getWebViewClient();
	w.setWebViewClient(new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
			// With no original client, false lets the web view load the URL itself.
			return origClient != null && origClient.shouldOverrideUrlLoading(view, url);
		}
		@Override
		public void onPageStarted(android.webkit.WebView view, String url, android.graphics.Bitmap favicon) {
			if (origClient != null) origClient.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(android.webkit.WebView view, String url) {
			if (origClient != null) origClient.onPageFinished(view, url);
		}
		@Override
		public void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest req,
				android.webkit.WebResourceError err) {
			// Errors in subresources such as images are ignored.
			if (req.isForMainFrame()) {
				reportError(view, err.getDescription().toString(), req.getUrl().toString());
			}
		}
		@Override
		public void onReceivedHttpError(android.webkit.WebView view, android.webkit.WebResourceRequest req,
				android.webkit.WebResourceResponse res) {
			// Only main-frame 5xx responses count, e.g. 503 is reported as "HTTP 503" while a 404
			// page is shown normally.
			if (req.isForMainFrame() && res.getStatusCode() >= 500) {
				reportError(view, "HTTP " + res.getStatusCode(), req.getUrl().toString());
			}
		}
	});
}

/**
 * Prefers the web view's context when it is an Activity, else the activity held by processBA,
 * which can be null.
 */
private static android.app.Activity activity() {
	return (webRef != null && webRef.getContext() instanceof android.app.Activity)
		? (android.app.Activity) webRef.getContext()
		: processBA.activity;
}

/**
 * Queues an http or https URL with DownloadManager, sending the page's cookies and user agent; any
 * failure there hands the URL to another app, and if that fails too a toast is shown.
 */
public static void startDownload(String url, String userAgent, String cd, String mime) {
	android.content.Context ctx = activity();
	// The application context is used when no activity is available.
	if (ctx == null) ctx = BA.applicationContext;
	try {
		// Schemes such as blob: or data: are refused with a toast.
		if (!url.startsWith("http")) {
			android.widget.Toast.makeText(ctx, "\u0627\u06cc\u0646 \u0646\u0648\u0639 \u062f\u0627\u0646\u0644\u0648\u062f \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.", android.widget.Toast.LENGTH_SHORT).show();
			return;
		}

		String fileName = android.webkit.URLUtil.guessFileName(url, cd, mime);
		android.app.DownloadManager.Request req = new android.app.DownloadManager.Request(android.net.Uri.parse(url));
		if (mime != null && mime.length() > 0) req.setMimeType(mime);

		String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
		if (cookie != null) req.addRequestHeader("Cookie", cookie);
		if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);

		req.setTitle(fileName);
		req.setDescription("GTA Center");
		req.setNotificationVisibility(
			android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		req.setAllowedOverMetered(true);
		req.setAllowedOverRoaming(true);

		// From API 29 files go to the public Downloads folder, on older versions to the app's own
		// external Downloads folder.
		if (android.os.Build.VERSION.SDK_INT >= 29) {
			req.setDestinationInExternalPublicDir(
				android.os.Environment.DIRECTORY_DOWNLOADS, fileName);
		} else {
			req.setDestinationInExternalFilesDir(
				ctx, android.os.Environment.DIRECTORY_DOWNLOADS, fileName);
		}

		android.app.DownloadManager dm = (android.app.DownloadManager)
			ctx.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		dm.enqueue(req);
		android.widget.Toast.makeText(ctx,
			"\u062f\u0627\u0646\u0644\u0648\u062f \u0634\u0631\u0648\u0639 \u0634\u062f\u061b \u067e\u06cc\u0634\u0631\u0641\u062a \u0631\u0627 \u062f\u0631 \u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627 \u0628\u0628\u06cc\u0646\u06cc\u062f.", android.widget.Toast.LENGTH_SHORT).show();

	} catch (Throwable t) {
		// Falls back to letting another app handle the download.
		try {
			android.content.Intent i = new android.content.Intent(
				android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		} catch (Throwable t2) {
			android.widget.Toast.makeText(ctx,
				"\u062f\u0627\u0646\u0644\u0648\u062f \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f.", android.widget.Toast.LENGTH_SHORT).show();
		}
	}
}

/**
 * Lets the subs read the API level through _jme.
 */
public static int sdk() {
	return Build.VERSION.SDK_INT;
}

/**
 * Requests the URL on a new daemon thread with 7 s connect and read timeouts, then raises the
 * named event with the HTTP status, or -1 on any failure.
 */
public static void ping(final String url, final String event) {
	Thread t = new Thread(new Runnable() {
		@Override public void run() {
			int code = -1;
			java.net.HttpURLConnection c = null;
			try {
				c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
				c.setConnectTimeout(7000);
				c.setReadTimeout(7000);
				c.setRequestProperty("Cache-Control", "no-store");
				code = c.getResponseCode();
			} catch (Exception e) {
				// Any failure is reported as status -1.
			} finally {
				if (c != null) c.disconnect();
			}
			processBA.raiseEventFromDifferentThread(null, null, 0, event, false, new Object[]{code});
		}
	});
	t.setDaemon(true);
	t.start();
}

public static void setInstallCookie(String root, String value) {
	android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
	cm.setAcceptCookie(true);
	// Max-Age 315360000 seconds is 3650 days; flush writes the cookie to storage at once.
	cm.setCookie(root, "gc_install=" + value + "; Max-Age=315360000; Path=/; Secure; SameSite=Lax");
	cm.flush();
}

/**
 * Loads each weight once and caches it; a failure returns Typeface.DEFAULT uncached, so the next
 * call tries again.
 */
public static android.graphics.Typeface font(boolean bold) {
	try {
		if (bold) {
			if (fontBold == null) fontBold = android.graphics.Typeface.createFromAsset(BA.applicationContext.getAssets(), "yekanbakh-bold.ttf");
			return fontBold;
		}
		if (fontRegular == null) fontRegular = android.graphics.Typeface.createFromAsset(BA.applicationContext.getAssets(), "yekanbakh-regular.ttf");
		return fontRegular;
	} catch (Throwable t) {
		return android.graphics.Typeface.DEFAULT;
	}
}

/**
 * Shows the drawable named "icon" when it exists; an id of 0 leaves the image empty.
 */
public static void setLogo(android.widget.ImageView iv) {
	android.content.Context c = iv.getContext();
	int id = c.getResources().getIdentifier("icon", "drawable", c.getPackageName());
	if (id > 0) iv.setImageResource(id);
	iv.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
}

/**
 * Shows the dialog on the UI thread, and each button raises evt with TRUE or FALSE; with no
 * activity no dialog is shown and evt is never raised.
 */
public static void ask(final String title, final String msg, final String yes, final String no, final String evt) {
	final Activity a = activity();
	if (a == null) return;
	a.runOnUiThread(new Runnable() {
		public void run() {
			styleDialog(new android.app.AlertDialog.Builder(a, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setTitle(title).setMessage(msg).setCancelable(false)
				.setPositiveButton(yes, new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface d, int w) {
						processBA.raiseEventFromDifferentThread(null, null, 0, evt, false, new Object[]{Boolean.TRUE});
					}
				})
				.setNegativeButton(no, new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface d, int w) {
						processBA.raiseEventFromDifferentThread(null, null, 0, evt, false, new Object[]{Boolean.FALSE});
					}
				}).show());
		}
	});
}

/**
 * Called once per web view; each layout pass measures the visible height below the web view's top.
 */
public static void watchKeyboard(final android.webkit.WebView w) {
	final android.view.View root = w.getRootView();
	// Reports the visible height below the web view's top whenever the keyboard changes it.
	root.getViewTreeObserver().addOnGlobalLayoutListener(
		new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
			int last = -1;
			public void onGlobalLayout() {
				android.graphics.Rect vr = new android.graphics.Rect();
				root.getWindowVisibleDisplayFrame(vr);
				int[] loc = new int[2];
				w.getLocationOnScreen(loc);
				// With the visible frame ending at 1400 px and the web view top at 80, h is 1320.
				int h = vr.bottom - loc[1];
				// Repeated and non-positive heights are not reported, so visibleheight runs only
				// on a change.
				if (h > 0 && h != last) {
					last = h;
					processBA.raiseEventFromDifferentThread(null, null, 0, "visibleheight", false, new Object[]{Integer.valueOf(h)});
				}
			}
		});
}
}
