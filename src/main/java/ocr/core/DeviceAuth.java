/*
 * Collects device identifiers and this app's version and hands them to the shared AuthzManager,
 * which then reports whether this device is authorized. authorize first reads the serial and tries
 * to find an IMEI, then reads versionName and versionCode, initializes the static manager with all
 * of them and returns isAuthz unchanged. The manager is static, so every call works on the same
 * object and sets it up again before asking.
 */
package ocr.core;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.idata.authzlib.AuthzManager;
import com.idata.authzlib.core.AuthzCore;

import java.lang.reflect.Method;
import java.util.List;

public class DeviceAuth
{
    /**
     * Shared by every call to authorize; each call initializes it again before isAuthz is asked,
     * so its state reflects the last call.
     */
    public static AuthzManager  authzManager = new  AuthzManager( );
    /**
     * 软件授权 初始化
     * @param context  Android context
     */
    public static int authorize( Context context, String packageName )
    {
        // This read sits outside the try block, so an exception here goes straight to the caller
        // instead of being caught with the IMEI errors below.
        String sn       = Build.getSerial().trim( );
        String imei     = "";
        //获取 IMEI
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null){
                imei = telephonyManager.getDeviceId();
                if(!AppInfo.isBlank(imei)){
                    imei = telephonyManager.getImei();
                    if(!AppInfo.isBlank(imei)){
                        imei = "";
                        telephonyManager.getPhoneCount();
                        List<SubscriptionInfo> activeSubscriptionInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
                        if(null != activeSubscriptionInfoList){
                            for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList){
                                // getImei(int) is looked up by reflection and called with the SIM
                                // slot index of each active subscription in turn.
                                Method method = telephonyManager.getClass().getMethod("getImei", int.class);
                                method.setAccessible(true);
                                String tempImei = (String)method.invoke(telephonyManager, subscriptionInfo.getSimSlotIndex());
                                if(AppInfo.isBlank(tempImei)){
                                    imei = tempImei;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure in the IMEI lookup, such as a missing permission or a reflection error,
            // leaves imei empty so that initialization still goes ahead.
            imei = "";
            Log.e("c", "GetImei: " , e);
        }
        // Both version values come from the package info of the given context; the packageName
        // parameter is not used to look them up.
        String verionName   = AppInfo.getPackageInfo(context).versionName;
        int versionCode     = AppInfo.getPackageInfo(context).versionCode;
        Log.d("Auth","startSnAuth: sn="+sn + ";imei="+imei
                +";packageName="+packageName+";versionName="+verionName + ";versionCode:="+versionCode);

        // A new AuthzCore is built from the context on every call and handed to the manager
        // together with the collected values.
        authzManager.initialize(sn, imei, packageName, verionName, versionCode, new AuthzCore( context ));
        int result = authzManager.isAuthz();
        // Zero means authorized; any other value is logged as a failure and returned as it is for
        // the caller to act on.
        if (0 != result){
            Log.e("Auth","doSNAuth SN auth failed "+ result);

        }
        else
        {
            Log.d("Auth", "doSNAuth SN already auth");
        }
        return  result;
    }


}
