/*
 * Downloads an APK from a given URL into the AudioUtils send directory while a horizontal progress
 * dialog shows the percentage, then hands the file to the system package installer. update builds
 * a background AsyncTask, a progress dialog whose back key opens a stop-confirmation dialog, and
 * that dialog's stop button; all three share the task and the saved file name. Every ending other
 * than a launched installer, whether the download failed or was stopped, reaches the caller
 * through the wrapped UpdateListener. The context must be an Activity, since the task casts it to
 * one to check whether it is finishing and to start the installer.
 */
package com.fenbeto.callerclient.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateManager {
	
	public interface UpdateListener{
		public void onOperationFinished();
	}
	
	public static final int REQUEST_CODE = 982576213;
	private final Context mContext;
	private final UpdateListener updateListener;
	private final Logger log = LoggerFactory.getLogger("yjc");
	private boolean isUpdating=false;
	
	/**
	 * The wrapper resets isUpdating before forwarding. Inside it, updateListener is the
	 * constructor argument, so a null caller listener is allowed, while the field it is stored in
	 * is never null.
	 */
	public UpdateManager(Context context, final UpdateListener updateListener) {
		mContext = context;
		this.updateListener = new UpdateListener() {
			
			@Override
			public void onOperationFinished() {
				isUpdating=false;
				if(updateListener!=null)
					updateListener.onOperationFinished();
			}
		};
	}

	private ProgressDialog updateProgress;

	public void update(final String downloadUrl, final String versionCode) {
		
		final SimpleAlertDialog stopDlg = new SimpleAlertDialog(
				mContext).setTitle("停止下载?")
				.setMessage("确认要停止下载么?");
		// With versionCode "12" the file is callerclient-12.apk in that directory, and the
		// download, the cleanup and the install step all use this same path.
		final String saveFileName = AudioUtils.getSendPath() + "callerclient-" + versionCode
				+ ".apk";

		final AsyncTask<Void, Integer, Void> updateTask = new AsyncTask<Void, Integer, Void>() {

			// 下载apk
			@Override
			protected Void doInBackground(Void... params) {

				InputStream in = null;
				FileOutputStream out = null;
				try {

					URL url = new URL(downloadUrl);

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					in = conn.getInputStream();

					File file = new File(AudioUtils.getSendPath());
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = new File(saveFileName);
					out = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					int numRead = in.read(buf);
					while (numRead != -1) {
						count += numRead;
						// 计算进度条位置
						int progress = (int) (((float) count / length) * 100);
						// 更新进度
						publishProgress(progress);
						out.write(buf, 0, numRead);
						numRead = in.read(buf);
						// Checked after each write, so the stop button's cancel(true) ends the
						// loop at the next chunk.
						if (Thread.currentThread().isInterrupted()
								|| isCancelled()) {
							break;
						}
					}
				} catch (IOException e) {
					Log.e("yjc", "", e);
					// A failed download removes the partial file, so onPostExecute finds no file
					// and notifies the listener instead of installing.
					File apkFile = new File(saveFileName);
					if (apkFile.exists()) {
						apkFile.delete();
					}
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
				return null;
			}

			@Override
			protected void onCancelled() {
				if(updateListener!=null){
					updateListener.onOperationFinished();
				}
			}

			// 更新进度条
			@Override
			protected void onProgressUpdate(Integer... values) {
				updateProgress.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(Void result) {
				// If the activity is closing, nothing is dismissed or installed and the listener
				// is not called.
				if (((Activity) mContext).isFinishing()) {
					return;
				}
				updateProgress.dismiss();

				stopDlg.dismiss();
				File apkfile = new File(saveFileName);
				if (!apkfile.exists()) {
					if(updateListener!=null){
						updateListener.onOperationFinished();
					}
					return;
				}
				// 通过Intent安装APK文件
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The listener is not called on this path; the installer's result comes back to
				// the activity with REQUEST_CODE.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
						"application/vnd.android.package-archive");
				((Activity) mContext).startActivityForResult(intent,
						REQUEST_CODE);
				isUpdating=false;
			}

		};

		// 当前下载进度停止下载对话框
		stopDlg.setButtonLeft("停止下载", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 停止任务
				updateTask.cancel(true);
				updateProgress.dismiss();
			}
		}).setButtonRight("继续下载", null);

		// 创建显示进度的对话框
		updateProgress = new ProgressDialog(mContext);
		updateProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		updateProgress.setTitle("软件更新");
		// 设置ProgressDialog为不可取消
		updateProgress.setCancelable(false);
		// Because the dialog is not cancellable, the back key is caught here and opens the stop
		// confirmation instead of closing the progress dialog.
		updateProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					stopDlg.show();
					ret = true;
				}
				return ret;
			}
		});
		updateProgress.show();
		// 执行异步更新任务
		updateTask.execute();

	}

}
