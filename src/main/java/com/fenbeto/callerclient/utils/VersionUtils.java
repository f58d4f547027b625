/*
 * Reads version descriptors and the stored web version. getApkVersion parses the
 * version.properties bundled in assets, and getRemoteVersion parses the same file fetched from the
 * remote URL through OfflineUtils. Both fill a Version from identical keys. The installed app's
 * versionCode and a web version kept in SharedPreferences complete the set of values callers can
 * compare.
 */
package com.fenbeto.callerclient.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fenbeto.callerclient.entries.Version;
import com.fenbeto.callerclient.helper.ApplicationConfigHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class VersionUtils {

    /**
     * Built once when the class loads, from the remote URL configured at that moment.
     */
    public static final String VERSION_URL =  ApplicationConfigHelper
            .getRemoteUrl()
            + "/version/version.properties";


    /**
     * Returns null when the asset cannot be opened or read. Versions default to "0", and the URL
     * and offline list default to null, when their keys are absent.
     */
    public static Version getApkVersion(Context c){
        InputStream vin = null;
        Version version=null;
        Properties pro;
        try {
            vin = c.getAssets().open("www/version/version.properties");
            pro = new Properties();
            pro.load(vin);
            version=new Version();
            version.setApkVersion(pro.getProperty("apk.version", "0"));
            version.setApkUrl(pro.getProperty("apk.url"));
            version.setWebVersion(pro.getProperty("web.version", "0"));
            version.setWebOfflineList(pro.getProperty("web.offline.list"));

        } catch (IOException e) {
            Log.i("yjc", e.getMessage());
        } finally {
            IOUtils.closeQuietly(vin);
        }
        return version;
    }


    public static Version getRemoteVersion(Context c) {
        Version version = null;
        // A null file skips parsing and returns null, as does a read failure.
        File file = OfflineUtils.cacheFileFromNetwork(c, VersionUtils.VERSION_URL);
        if (file != null) {
            InputStream sin = null;
            try {
                sin = new FileInputStream(file);
                Properties pro = new Properties();
                pro.load(sin);
                version=new Version();
                version.setApkVersion(pro.getProperty("apk.version", "0"));
                version.setApkUrl(pro.getProperty("apk.url"));
                version.setWebVersion(pro.getProperty("web.version", "0"));
                version.setWebOfflineList(pro.getProperty("web.offline.list"));
            } catch (IOException e) {
                Log.i("yjc", e.getMessage());
            } finally {
                IOUtils.closeQuietly(sin);
            }
        }
        return version;
    }

    /**
     * 获取APK版本号
     */
    public static int getApkLocalVersion(Context context) {
        PackageInfo packInfo = null;
        try {
            packInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("yjc", e.getMessage());
        }
        // versionCode of the installed package, read with no flags.
        final int version = packInfo.versionCode;
        Log.i("yjc", "Get ApkLocalVersion=" + version);
        return version;
    }

    public static int getWebLocalVersion(Context c) {
        SharedPreferences sharedata = c.getSharedPreferences("webversion", Context.MODE_PRIVATE);
        // Gives 0 until saveWebVersion has stored a value under the same "webversion" preferences
        // and "version" key.
        int version = sharedata.getInt("version", 0);
        Log.i("yjc", "Get WebLocalVersion=" + version);
        return version;
    }

    public static void saveWebVersion(Context context, int version) {
        SharedPreferences sharedata = context.getSharedPreferences("webversion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedata.edit();
        editor.putInt("version", version);
        // commit writes synchronously, so a following getWebLocalVersion sees the new value.
        editor.commit();
        Log.i("yjc", "Save WebLocalVersion=" + version);
    }

}
