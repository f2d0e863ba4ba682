/*
 * Extends the Unity player activity to bridge the game and native Android code. onCreate stores
 * the activity in the static instance along with the package name and manager, overlays a splash,
 * starts AppsFlyer and forwards activity results to the Facebook plugin. The static methods then
 * work through those statics, and several return early while instance is null. Results go back to
 * the game object gamemain via UnitySendMessage. A storage-permission flow spans
 * CheckPermissionByString, onRequestPermissionsResult, OpenSetting and onActivityResult, sharing
 * the pending request in PRE_PERMISSIONS.
 */
package com.talbedex.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.Toast;

import com.pribevan.mars.facebook.FacebookPlugin;
import com.talbedex.yewang.n1.main.IActivityListener;
import com.talbedex.yewang.n1.main.N1UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class N1CSReceiver extends N1UnityPlayerActivity {
    /**
     * These statics stay empty until onCreate fills them; GetMetaData and the permission methods
     * depend on them.
     */
    public static PackageManager packageManager;
    public static String packageName = "";
    public static N1CSReceiver instance;
    static boolean is_debug = false;
    static String TAGUNITY = "Unity";


	private ImageView bgView = null;
	private ImageView splashView = null;
	/**
	 * Reported to the game as is by GetSDKInitStatus; -1 is its starting value.
	 */
	public static int bInitSuccess = -1;

	public static N1CSReceiver GetInstance(){
		return instance;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // instance must be set before ShowSplash, which reads it through GetInstance and shows
        // nothing when it is null.
        instance = this;
        packageName = this.getPackageName();
        packageManager = this.getPackageManager();

		ShowSplash();

		registerSDK();

        targetSdkVersion = getApplicationInfo().targetSdkVersion;
    }

	private void registerSDK(){
        AppsFlyerAgent.init(getApplication(), getApplicationContext());
        // Every activity result goes to the Facebook plugin, whatever the request code.
        addActivityListener(new IActivityListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                FacebookPlugin.Instance().OnActivityResult(requestCode, resultCode, data);
            }
        });
	}

    public static void SetDebug(String open) {
    	if (GetInstance() == null)
    		return;
    	
        // Only the exact string "true" turns debug on; any other value turns it off, and null
        // throws NullPointerException.
        if (open.equals("true")) {
            is_debug = true;
        } else {
            is_debug = false;
        }
    }

    public static void ShowToast(final String content) {
    	if (GetInstance() == null)
    		return;
    	
        // Shown on the UI thread because Unity may call from another thread.
        if (is_debug)
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(instance, content, Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Nulls become empty strings because JSONObject.put with a null value removes the key, so the
     * message always holds both methodName and params. A JSONException is only printed and nothing
     * is sent.
     */
    public static void SendUnityByJson(String methodName, String params) {
        JSONObject jObject = new JSONObject();
        if (methodName == null) {
            methodName = "";
        }
        if (params == null) {
            params = "";
        }
        try {
            jObject.put("methodName", methodName);
            jObject.put("params", params);
            UnityPlayer.UnitySendMessage("gamemain", "CalledFromAndroid", jObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public static void print(String str)
    {
        Log.d(TAGUNITY, str);
    }

	/**
	 * Adds two views over the Unity player at most once, since it returns while bgView is set: the
	 * white drawable stretched to the full display size, and the splash drawable center-cropped to
	 * the window size. It returns early on a missing piece, a zero drawable id for white or a zero
	 * window size, and logs any exception instead of throwing.
	 */
	public static void ShowSplash(){
		try {
			N1CSReceiver _self = GetInstance();
			if (_self == null)
				return;
			
			if (_self.bgView!=null)
				return;

			if (UnityPlayer.currentActivity == null)
				return;
			
			Resources _res = UnityPlayer.currentActivity.getResources();
			if (_res == null)
				return;

			_self.bgView = new ImageView(UnityPlayer.currentActivity);

			int bgIdentifier = _res.getIdentifier("white","drawable", UnityPlayer.currentActivity.getPackageName());
			Log.d("[splash_bg Identifier]", String.valueOf(bgIdentifier));
			
			if (bgIdentifier==0)
				return;

			_self.splashView = new ImageView(UnityPlayer.currentActivity);

			int splashIdentifier = _res.getIdentifier("splash","drawable", UnityPlayer.currentActivity.getPackageName());

			if (_self.mUnityPlayer==null)
				return;
			
			DisplayMetrics dm = new DisplayMetrics();
			// getMetrics gives the area the app can use, which can be smaller than the physical
			// screen, for example when a navigation bar is shown; the real size is read below.
			_self.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = 0, height = 0, realWidth = 0, realHeight = 0;
			width = dm.widthPixels;
			height = dm.heightPixels;
			Log.d("[splash]", String.valueOf(width) + " * " + String.valueOf(height));
			
			if (width==0 || height==0)
				return;

            final Display display = _self.getWindowManager().getDefaultDisplay();
            final DisplayMetrics mm = new DisplayMetrics();

            // getRealMetrics is looked up by reflection; fall back to 1920x1080 when unavailable
            try{
                final Class<?> c = Class.forName("android.view.Display");
                final Method m = c.getMethod("getRealMetrics", DisplayMetrics.class);
                m.invoke(display, mm);

                realWidth = mm.widthPixels;
                realHeight = mm.heightPixels;

            }catch(Exception e){
                e.printStackTrace();
				// The fallback is a landscape size whatever the device orientation.
				realWidth=1920;
				realHeight=1080;
            }

			_self.bgView.setBackgroundResource(bgIdentifier);
			_self.bgView.setScaleType(ImageView.ScaleType.FIT_XY);

			_self.splashView.setBackgroundResource(splashIdentifier);
			_self.splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// The background is added first so the splash view is drawn on top of it; the sizes
			// are pixel widths and heights for the layout.
			_self.mUnityPlayer.addView(_self.bgView, realWidth, realHeight);
			_self.mUnityPlayer.addView(_self.splashView, width, height);
		} catch (Exception e) {
			Log.e("[ShowSplash]", e.getMessage());
		}
	}

	/**
	 * Removal is posted to the UI thread, background first and then splash. Both fields are reset
	 * to null, which lets a later ShowSplash add the views again.
	 */
	public static void HideSplash(){
		try {
			if (UnityPlayer.currentActivity == null)
				return;

			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					N1CSReceiver _self = N1CSReceiver.GetInstance();
					if (_self == null)
						return;
					
					if (_self.bgView==null)
						return;
					
					if (_self.mUnityPlayer==null)
						return;

					_self.mUnityPlayer.removeView(_self.bgView);
					_self.bgView = null;
					
					if (_self.splashView==null)
						return;
										
					_self.mUnityPlayer.removeView(_self.splashView);
					_self.splashView = null;
				}
			});
		} catch (Exception e) {
			Log.e("[HideSplash]", e.getMessage());
		}
	}

	/**
	 * 获取Manifest Meta-data 值
	 * @param key
	 * @return String
	 */
	public static String GetMetaData(String key) {
		// Returns "" when the package lookup fails, null when the key is absent, and throws
		// ClassCastException when the value is not a String, such as a numeric meta-data entry.
		// Needs packageManager and packageName from onCreate.
		String res = "";
		try {
			ApplicationInfo app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if (app != null && app.metaData != null)
			{
				res = (String) app.metaData.get(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}
	public static void TraceEventById(String jsonstring)
	{
        AppsFlyerAgent.traceEventById(jsonstring);
	}

	public static void GetSDKInitStatus(){
		if (N1CSReceiver.instance == null)
			return;
		JSONObject jobject = new JSONObject();
		try {
			// The status is wrapped again by SendUnityByJson, so params arrives as a JSON string
			// such as {"bSdkInit":-1}.
			jobject.put("bSdkInit", bInitSuccess);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SendUnityByJson("onGetSDKInitStatus", jobject.toString());
	}

	// 从Unity端直接调用SDK方法，参数以逗号分隔
	public static void callSDKFun(String TargetSdkName, String eventName, String params){
		// The params string is split on commas and the array is passed to a public static method
		// that takes String[]. For example ("appsflyer", "tracePurchase", "100,USD,2,gem_pack,50")
		// calls AppsFlyerAgent.tracePurchase with five strings. An empty params gives one empty
		// string, and split drops trailing empty fields.
		String[] param_arr = params.split(",");
		try {
			// An unknown SDK name maps to "", which makes Class.forName throw; every failure here,
			// including one thrown inside the target method, is only printed.
			Class sdk = Class.forName(SDKFactory.getSDKAgentByName(TargetSdkName));
			Method method = sdk.getMethod(eventName,String[].class);
			// The cast to Object passes the array as a single argument instead of spreading it as
			// the varargs list.
			method.invoke(null,(Object)param_arr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 从Unity端直接调用SDK方法 无参数
	public static void callSDKFun(String TargetSdkName, String eventName){
		try {
			Class sdk = Class.forName(SDKFactory.getSDKAgentByName(TargetSdkName));
			// Looks up a public method with no parameters, such as traceLogin; invoke with a null
			// target works only for static methods.
			Method method = sdk.getMethod(eventName);
			method.invoke(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 手机权限获取和查询
	private static int targetSdkVersion;

	private static String public_key = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

	/**
	 * Holds the request in progress; its preCode is reused for the settings screen so
	 * onActivityResult can recognise the return.
	 */
	public static PrePermission PRE_PERMISSIONS = null;

	public static int CheckPermission(String permission){
		// Returns 0 when granted and -1 otherwise, so two results add up to 0 only when both are
		// granted, e.g. -1 + 0 = -1.
		if (ContextCompat.checkSelfPermission(instance.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
			return -1;
		}
		return 0;
	}

	// 例如获取：CheckPermissionByString(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	public static void CheckPermissionByString(final String permission1, final String permission2){
		// The dialog is built and shown on the UI thread, so a call from Unity's thread is
		// passed on to it.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CheckPermissionByString(permission1, permission2);
				}
			});
			return;
		}

        // The check always looks at the two storage permissions. permission1 and permission2 only
        // decide what gets requested.
        if (CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) + CheckPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != 0) {
            // The dialog cannot be closed by touching outside and has only the confirm button,
            // whose click saves the pending request with from 0 and asks the system for both
            // permissions.
            AlertDialog alertDialog = new AlertDialog.Builder(instance, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setMessage(mess1);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = new String[] { permission1, permission2 };
                    PRE_PERMISSIONS = new PrePermission(permissions, REQUEST_PERMISSIONS_CODE, "", 0);
                    Log.d(TAGUNITY, "========== CheckPermissionByString: " + permission1 + " " + permission2);
                    ActivityCompat.requestPermissions(instance, permissions, REQUEST_PERMISSIONS_CODE);
                }
            });
            alertDialog.show();
        } else {
            // Both permissions are held already, so the game is told at once without a dialog.
            UnityPlayer.UnitySendMessage("gamemain", "CalledFromAndroidTwo", "onRequestPermissionsResult");
        }
	}

	private static void recheckPrePermission(){
		if (PRE_PERMISSIONS != null)
			ActivityCompat.requestPermissions(instance, PRE_PERMISSIONS.prePermission, PRE_PERMISSIONS.preCode);
	}
    //1.获取到用户的响应: 用户回应用户也就是对系统权限对话框的选择如是否授权等情况。我们需要重写Activitiy的onRequestPermissionsResult()方法来获取到用户的回应。方法有3个参数分别代表 请求码、权限列表、结果列表。

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 点击关闭权限弹窗，判断是否有权限，如果获取没有所有权限，再用给提示的时候，激活PrePermission弹窗，检查是否有什么有价值的权限需要重复请求开启。
		Log.d(TAGUNITY, permissions.toString() + "---->" + grantResults.toString());

	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		boolean allGranted = true;
		// deny marks a permanent refusal: a denied permission for which no rationale should be
		// shown, which is what the system reports after the user chose not to be asked again.
		boolean deny = false;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				boolean shouldShowDialogFlag = ActivityCompat.shouldShowRequestPermissionRationale(instance, permissions[i]);
				if (!shouldShowDialogFlag) {
					deny = true;
					allGranted = false;
					break;
				} else
					allGranted = false;
			}
		}

		// showTips 代表权限被永久拒绝，弹框提示去设置页面开启
		boolean showTips = false;
		// An empty grantResults, which Android delivers when the request is interrupted, leaves
		// allGranted true and counts as success.
		if (allGranted)
		{
			if (PRE_PERMISSIONS!=null && PRE_PERMISSIONS.from==0)
				UnityPlayer.UnitySendMessage("gamemain", "CalledFromAndroidTwo", "onRequestPermissionsResult");
		}
		else
		{
			// An ordinary denial shows the explanation dialog again for the saved permissions and
			// returns with PRE_PERMISSIONS kept, so the user is asked until they grant or refuse
			// for good.
			if (!deny) {
				Log.d(TAGUNITY, "请求失败");
				if (PRE_PERMISSIONS!=null && PRE_PERMISSIONS.from==0)
					CheckPermissionByString(PRE_PERMISSIONS.prePermission[0], PRE_PERMISSIONS.prePermission[1]);
				return;
			} else {
				showTips = true;
			}
		}
		
		// A permanent refusal keeps PRE_PERMISSIONS so the settings screen can be opened with its
		// code; otherwise the request is finished and cleared.
		if (showTips)
		{
			AlertDialogAndOpenSetting(tipMess, ok, cancel);
		}
		else
			PRE_PERMISSIONS = null;
		
		// The value is only logged: 1 for a permanent refusal, 0 otherwise.
		int permission = 0;
		if (showTips)
			permission = 1;
		Log.d(TAGUNITY, "permission ret: " + permission);
	}



	// 2.之后去设置页面开启前往授权：注意：只有在用户没有选择“不再询问”并拒绝的情况下.我们会看到这让我们无所适从的对话框(被用户永久拒绝)我们在onRequestPermissionsResult()方法可以得知只有在false这种情况才会打开改对话框，我们应该引导用户打开设置页面设置权限。
	public static final String mess1 = "\uc815\uc2dd \ub9ac\uc18c\uc2a4 \uc555\ucd95\uc744 \uc704\ud55c \uac8c\uc784 \uc800\uc7a5 \ud5c8\uc6a9 \uad8c\ud55c\uc774 \ud544\uc694\ud569\ub2c8\ub2e4. \ud5c8\uc6a9 \uac70\ubd80 \uc2dc \uc815\uc0c1\uc801\uc778 \uac8c\uc784 \uc9c4\ud589\uc774  \uc548\ub429\ub2c8\ub2e4.";
	/**
	 * tipMess is the text of the dialog leading to settings, while mess1 is shown before the
	 * request; ok and cancel are button labels.
	 */
	public static final String tipMess = "\uc815\uc2dd \ub9ac\uc18c\uc2a4 \uc555\ucd95\uc744 \uc704\ud55c \uac8c\uc784 \uc800\uc7a5 \ud5c8\uc6a9 \uad8c\ud55c\uc774 \ud544\uc694\ud569\ub2c8\ub2e4. \ud5c8\uc6a9 \uac70\ubd80 \uc2dc \uc815\uc0c1\uc801\uc778 \uac8c\uc784 \uc9c4\ud589\uc774  \uc548\ub429\ub2c8\ub2e4. \uc6d0\ud65c\ud55c \uac8c\uc784 \uc9c4\ud589\uc744 \uc704\ud574 \uc124\uc815\uc5d0 \ub4e4\uc5b4\uac00 \uc800\uc7a5 \uad8c\ud55c\uc744 \uc124\uc815\ud574\uc8fc\uc2dc\uae38 \ubc14\ub78d\ub2c8\ub2e4.";
	public static final String ok = "\ud655\uc778";
	public static final String cancel = "\ucde8\uc18c";
	/**
	 * Used both for the runtime request and, through PrePermission.preCode, for the settings
	 * screen.
	 */
	static final int REQUEST_PERMISSIONS_CODE = 1000;
	
	// 打开系统权限设置界面
	public static void OpenSetting() {
		Uri packageURI = Uri.parse("package:" + instance.getPackageName());
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
		// Opens the app's details screen only while a request is pending, using its code so the
		// return reaches recheckPrePermission.
		if (PRE_PERMISSIONS!=null)
			instance.startActivityForResult(intent, PRE_PERMISSIONS.preCode);
	}

	public static void AlertDialogAndOpenSetting(String message, String ok, String cancel) {
		AlertDialog alertDialog = new AlertDialog.Builder(instance, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setMessage(message);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				OpenSetting();
			}
		});
		alertDialog.show();
	}

    // 3.配合第2步，从设置页面返回后重新请求权限。
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from settings with the matching code asks again, and the answer goes through
        // onRequestPermissionsResult once more.
        if (PRE_PERMISSIONS!=null && requestCode == PRE_PERMISSIONS.preCode)
            recheckPrePermission();
    }
}
