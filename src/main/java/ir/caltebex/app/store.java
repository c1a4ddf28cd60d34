/*
 * Keeps app settings in a string map that is loaded from a file in internal storage on first
 * access and rewritten whole on every set. Typed helpers for the poll cursor, the notify flag and
 * a random install id sit on _getstr and _setstr. All state is static and shared by every caller
 * in the process.
 */
package ir.caltebex.app;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.streams.File;

public class store {
	private static store mostCurrent = new store();

public anywheresoftware.b4a.keywords.Common __c = null;
public static anywheresoftware.b4a.objects.collections.Map _m = null;
public static String _file_name = "";
public ir.caltebex.app.main _main = null;
public ir.caltebex.app.notifyservice _notifyservice = null;

public static Object getObject() {
    throw new RuntimeException("Code module does not support this method.");
}
public static String  _process_globals() throws Exception{
// Left uninitialized so that the first access loads the settings file
_m = new anywheresoftware.b4a.objects.collections.Map();
_file_name = "caltebex.cfg";
return "";
}
/**
 * Loads at most once; when the file is missing it starts from an empty map.
 */
public static String  _load(BA ba) throws Exception{
if (_m.IsInitialized()) { 
if (true) return "";};
if (File.Exists(File.getDirInternal(),_file_name)) { 
_m = File.ReadMap(File.getDirInternal(),_file_name);
 }else {
_m.Initialize();
 };
return "";
}
public static String  _getstr(BA ba,String _k,String _def) throws Exception{
_load(ba);
return BA.ObjectToString(_m.GetDefault(_k,_def));
}
public static String  _setstr(BA ba,String _k,String _v) throws Exception{
_load(ba);
_m.Put(_k,_v);
// The whole map is written on each call, so every set costs a full file write.
File.WriteMap(File.getDirInternal(),_file_name,_m);
return "";
}
/**
 * Example: "42" gives 42 and "42.0" also gives 42; a missing or non-numeric value gives -1.
 */
public static long  _cursor(BA ba) throws Exception{
String _s = _getstr(ba,"cursor","-1");
if (Common.IsNumber(_s)) {
return (long) Double.parseDouble(_s);
}
return -1L;
}
public static String  _setcursor(BA ba,long _v) throws Exception{
_setstr(ba,"cursor",Common.NumberFormat2(_v,1,0,0,Common.False));
return "";
}
public static boolean  _notifyon(BA ba) throws Exception{
// A missing key counts as on; any value other than exactly "1" counts as off.
return (_getstr(ba,"notify","1")).equals("1");
}
public static String  _installid(BA ba) throws Exception{
String _id = "";
anywheresoftware.b4j.object.JavaObject _uuidclass = null;
anywheresoftware.b4j.object.JavaObject _uuid = null;
_id = _getstr(ba,"install","");
// A stored id is reused only when it has exactly 32 characters; any other value is replaced.
if (_id.length()==32) { 
if (true) return _id;};
// New random id: a UUID without dashes
_uuidclass = new anywheresoftware.b4j.object.JavaObject();
_uuidclass.InitializeStatic("java.util.UUID");
_uuid = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _uuidclass.RunMethod("randomUUID",(Object[])(Common.Null)));
// The 36-character UUID string minus its four dashes leaves 32 hex characters, matching the check
// above.
_id = BA.ObjectToString(_uuid.RunMethod("toString",(Object[])(Common.Null))).replace("-","");
_setstr(ba,"install",_id);
return _id;
}
}
