/*
 * Mirrors remote files into a per-app directory, /data/data/<package>/offline/www, so they can be
 * read offline. cacheFileListFromNetwork walks a batch of relative paths and adds
 * ApplicationConfigHelper.getRemoteUrl() in front of each one. For each path, the three-argument
 * cacheFileFromNetwork checks it with isInsideCachePath, opens it through getNetworkStream,
 * rewrites the charset in HTML pages, and writes it with saveFile. getCacheFileList and
 * getAssetsFileList instead read a list of paths, one per line, from a downloaded file or a given
 * stream. getNetworkStream signals failure in two ways: it throws RuntimeException on a non-200
 * response but returns null on an IO error, and its callers treat the two differently.
 */
package com.fenbeto.callerclient.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.fenbeto.callerclient.helper.ApplicationConfigHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class OfflineUtils {


    /**
     * Every cache write and the boundary check in isInsideCachePath are built on this directory,
     * so changing it moves both the stored files and the allowed root.
     */
    public static String getCachePath(Context context) {
        return "/data/data/" + context.getPackageName() + "/offline/www";
    }

    /**
     * Each line of the stream becomes one entry, in order, including blank lines, and an empty
     * stream gives an empty array. If a read fails, the error is logged and the lines read before
     * it are still returned. The stream is closed on the way out.
     */
    public static String[] getAssetsFileList(Context context, InputStream cacheListStream) {

        List<String> cacheFiles = new ArrayList<String>();
        BufferedReader br = null;
        InputStreamReader insr = null;
        try {
            insr = new InputStreamReader(cacheListStream);
            br = new BufferedReader(insr);
            String line = br.readLine();
            while (line != null) {
                cacheFiles.add(line);
                line = br.readLine();
            }
        } catch (IOException e) {
            Log.e("yjc", e.getMessage());
        } finally {
            try {
                if (br != null) br.close();
                if (insr != null) insr.close();
            } catch (IOException e) {
                Log.e("yjc", e.getMessage());
            }
        }

        return cacheFiles.toArray(new String[cacheFiles.size()]);
    }


    /**
     * Downloads the list file with the two-argument cacheFileFromNetwork, which stores it under
     * the cache path at the URL's own path, then reads it back line by line. When the download
     * yields null the result is an empty array. A non-200 response is not caught here and reaches
     * the caller as RuntimeException.
     */
    public static String[] getCacheFileList(Context context, String listFileUrlPath) {

        List<String> cacheFiles = new ArrayList<String>();
        BufferedReader br = null;
        FileReader fr = null;

        File file = cacheFileFromNetwork(context, listFileUrlPath);

        if (file != null) {
            try {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                String line = br.readLine();
                while (line != null) {
                    cacheFiles.add(line);
                    line = br.readLine();
                }
            } catch (IOException e) {
                Log.e("yjc", e.getMessage());
            } finally {
                try {
                    if (br != null) br.close();
                    if (fr != null) fr.close();
                } catch (IOException e) {
                    Log.e("yjc", e.getMessage());
                }
            }
        }
        return cacheFiles.toArray(new String[cacheFiles.size()]);
    }


    /**
     * Progress is posted before each download, so it reports the share already finished. With four
     * paths the values are 0, 25, 50 and 75, from the integer division done * 100 / total, and no
     * value is posted after the last file. With no paths the loop never runs, nothing is divided,
     * and the result is true.
     */
    public static boolean cacheFileListFromNetwork(final Context context, final Handler handler, final ProgressDialog updateProgress, final TextView updateMsg, String ... urlPaths) {
        int total = urlPaths.length;
        int done = 0;

        for(String urlPath : urlPaths) {
            Log.i("yjc", (done)+","+total+","+(done * 100 / total));
            updateView(context, handler, updateProgress, updateMsg,done * 100 / total);
            try {
                // A RuntimeException (a non-200 response, a failed connection or a download that
                // breaks off) stops the batch with false. A null result, from a rejected path,
                // still counts as done.
                cacheFileFromNetwork(context, ApplicationConfigHelper.getRemoteUrl()+ urlPath, urlPath);
                ++done;
            } catch (RuntimeException ex) {
                return false;
            }
        }
        return true;
    }


    public static File cacheFileFromNetwork(Context context, String urlPath) {
        URL url = null;
        try {
            url = new URL(urlPath);
        } catch (IOException e) {
            Log.e("yjc", e.getMessage());
        }

        // Rejects a path that leaves the cache directory after canonical resolution, such as
        // /../x, before any request is made.
        if (url != null && !isInsideCachePath(context, url.getFile())) {
            Log.e("yjc", "invalid cache file path: " + urlPath);
            return null;
        }

        InputStream inStream = getNetworkStream(urlPath);

        if (inStream == null) {
            return null;
        } else {
            return saveFile(inStream, getCachePath(context) + url.getFile());
        }
    }

    /**
     * Unlike the two-argument form, the caller picks the stored name, and every failure after the
     * path check becomes a RuntimeException. A malformed URL is only logged here; getNetworkStream
     * then returns null for the same string, which leads to the throw below.
     */
    public static File cacheFileFromNetwork(Context context, String urlPath, String fileName) {

        try {
            new URL(urlPath);
        } catch (IOException e) {
            Log.e("yjc", e.getMessage());
        }

        if (!isInsideCachePath(context, fileName)) {
            Log.e("yjc", "invalid cache file path: " + fileName);
            return null;
        }

        // Lets the RuntimeException for a non-200 response reach the caller, and throws one for
        // a failed connection or download; cacheFileListFromNetwork relies on it to stop.
        InputStream inStream = getNetworkStream(urlPath);

        if (inStream == null) {
            throw new RuntimeException("请求url失败："+urlPath);
        } else {
            // Any URL ending in html, including .xhtml, is read fully as text with the default
            // charset. Its exact content="text/html" meta value gets a UTF-8 charset, and the page
            // is re-encoded as UTF-8 bytes before saving.
            if (urlPath.endsWith("html")) {
                inStream = convertStringToStream(
                        convertStreamToString(inStream).replace(
                                        "content=\"text/html\"",
                                        "content=\"text/html;charset=utf-8\""));
            }

            File file = saveFile(inStream, getCachePath(context) + fileName);
            if (file == null) {
                throw new RuntimeException("请求url失败："+urlPath);
            }
            return file;
        }
    }

    /**
     * Only the connect timeout is set, at 30 seconds. On 200 the live connection's stream is
     * returned, and the caller must close it. Any other status disconnects and throws
     * RuntimeException, which the IOException handler does not catch. A malformed URL or a
     * connection error is logged and yields null.
     */
    public static InputStream getNetworkStream(String urlPath) throws RuntimeException {
        InputStream inStream = null;
        try {
            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30*1000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 得到输入流
                inStream = conn.getInputStream();
            } else {
                conn.disconnect();
                throw new RuntimeException("请求url失败："+urlPath);
            }
        } catch (IOException e) {
            Log.e("yjc", "请求url失败：" + urlPath);
        }
        return inStream;
    }

    /**
     * Creates missing parent directories and overwrites any existing file. inStream is always
     * closed. If copying stops partway, the file is deleted and null is returned.
     */
    public static File saveFile(InputStream inStream, String filePath) {
        File file = new File(filePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            // Copies in chunks of at most 1024 bytes until read returns -1.
            byte[] buffer = new byte[1024];
            int len;

            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e("yjc", e.getMessage());
            file.delete();
            return null;
        } finally {
            try {
                if (outStream != null) outStream.close();
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.i("yjc","cached file :" + filePath);
        return file;
    }


    /**
     * Canonicalizes both the cache root and the root plus relativePath, which resolves .. and
     * symbolic links, and accepts only targets strictly below the root. relativePath is appended
     * with no separator, so it must start with /. For example, index.html gives
     * .../offline/wwwindex.html, which fails the prefix test.
     */
    private static boolean isInsideCachePath(Context context, String relativePath) {
        try {
            File base = new File(getCachePath(context)).getCanonicalFile();
            File target = new File(getCachePath(context) + relativePath).getCanonicalFile();
            // The trailing separator keeps a sibling such as .../offline/www2 from passing a plain
            // prefix test, and it also rejects the root itself.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            Log.e("yjc", e.getMessage());
            return false;
        }
    }

    /**
     * Posts the value through the handler, so the ProgressDialog is changed on the handler's
     * thread rather than on the calling thread.
     */
    private static void updateView(Context context, Handler handler, final ProgressDialog updateProgress, final TextView updateMsg, final int progress) {
        handler.post( new Runnable( ) {
            @Override
            public void run( ) {
                updateProgress.setProgress(progress);
            }
        } );
    }


    /**
     * Reads with the platform default charset, appends "\n" after every line, and closes the
     * stream. A read that fails partway throws RuntimeException.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Encodes as UTF-8, matching the charset that cacheFileFromNetwork writes into HTML pages.
     */
    private static InputStream convertStringToStream(String str) {
        InputStream in=null;
            try {
                in=new ByteArrayInputStream(str.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return in;

    }

    /**
     * Lines are joined with no separators. A non-200 response throws RuntimeException; an IO
     * failure returns null.
     */
    public static String getRemoteFileContent(String urlPath) {
        InputStream inStream = getNetworkStream(urlPath);
        if (inStream == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            inStream.close();
        } catch (IOException e) {
            Log.e("yjc", e.getMessage());
            return null;
        } finally {
            try {
                br.close();
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
