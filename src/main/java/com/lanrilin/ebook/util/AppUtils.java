/*
 * Static helpers for Android screens: dp-to-pixel conversion, toasts, text sharing, showing and
 * hiding the soft keyboard, JSON list conversion, search history kept in preferences, file checks,
 * bitmap decoding, and opening a book chapter. openChapter ties several of these together. It
 * checks the chapter file with isFileValid, and when the file is missing it shows a dialog through
 * showLoadingDialog and fetches the file with downloadFile on a ThrottledTask worker. Then, on the
 * UI thread, it dismisses the dialog and starts the reader. The dialog for that download is kept
 * in the static loadingDialog field, which holds one dialog at a time.
 */
package com.lanrilin.ebook.util;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cocoreader.ebook.R;
import com.lanrilin.ebook.activity.EbookReaderActivity;
import com.lanrilin.ebook.application.EbookApplication;
import com.lanrilin.ebook.bean.ChapterBean;
import com.lanrilin.ebook.bean.EbookBean;
import com.lanrilin.ebook.executor.ThrottledTask;
import com.lanrilin.ebook.util.PrefUtils.UserPrefKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    private static String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Holds the dialog that openChapter shows while a chapter downloads. The download callbacks
     * read this field when they run in order to dismiss it.
     */
    public static ProgressDialog loadingDialog = null;

    /**
     * Builds one JSON object with each pair's name as a key and its value as the value, so a later
     * pair with the same name overwrites an earlier one. A null or empty list, or any exception
     * while building, yields an empty string rather than "{}".
     */
    public static String paramsToJson(List<? extends NameValuePair> params) {
        String result = "";
        if (params != null && params.size() != 0) {
            try {
                JSONObject object = new JSONObject();
                for (int i = 0; i < params.size(); i++) {
                    NameValuePair pair = params.get(i);
                    object.put(pair.getName(), pair.getValue());
                }
                result = object.toString();
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, with density 1.5,
        // 3 dp gives 4.5 + 0.5 = 5.0, which becomes 5 px; with density 2.0, 10.3 dp gives 21.1,
        // which becomes 21 px.
        final float scale = EbookApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static void showToast(Context context, int id) {
        // A null context makes this do nothing instead of throwing.
        if (context != null) {
            Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareApp(Context context) {
        // The shared text is the share_title string followed by a store link built from this app's
        // package name, and the app name is passed as the chooser title.
        shareText(context, context.getString(R.string.share_title) +
                " https://play.google.com/store/apps/details?id=" + DeviceInfo.getPackageName(context), context.getString(R.string.app_name));
    }

    public static void shareText(Context context, String text, String title) {
        if (context != null && !TextUtils.isEmpty(text)) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, text);
            share.setType("text/plain");
            // With no title the send intent is started directly; with a title it goes through a
            // system chooser that shows the title. A null context or empty text skips sharing
            // entirely.
            if (TextUtils.isEmpty(title)) {
                context.startActivity(share);
            } else {
                context.startActivity(Intent.createChooser(share, title));
            }
        }
    }

    public static void hideKeyboard(Activity context) {
        // The window token comes from the focused view, so with nothing focused there is no token
        // and the keyboard is left alone.
        if (context != null && context.getCurrentFocus() != null) {
            hideSoftInput(context, context.getCurrentFocus().getWindowToken());
        }
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly. Unlike
     * hideKeyboard, this method does not accept a null context.
     */
    public static void hideSoftInput(Activity context, IBinder windowToken) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showSoftInput(Activity context, View editText) {
        // The view is made focusable and given focus first because the input method attaches to
        // the focused view. Flag 0 asks for the keyboard with no extra conditions.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager inputManager =
                (InputMethodManager) context.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    /**
     * Reads each element as a string in order. If an element cannot be read, the loop stops and
     * the elements read so far are returned. A null array throws NullPointerException.
     */
    public static List<String> jsonArrayToList(JSONArray jsonArray) {
        List<String> list = new ArrayList<String>();
        try {
            for (int i = 0; i < jsonArray.length(); i++)
                list.add(jsonArray.getString(i));
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * A null list throws NullPointerException from the for-each loop.
     */
    public static JSONArray listToJsonArray(List<String> list) {
        JSONArray jsonArray = new JSONArray();
        for (String data : list) {
            jsonArray.put(data);
        }
        return jsonArray;
    }

    /**
     * Keeps search history as a JSON array string in the SETTING_PRE file, newest first, with no
     * limit on length. For example, stored ["a","b"] with key "b" becomes ["b","a"], and key "c"
     * gives ["c","a","b"].
     */
    public static void recordSearchKey(Context context, String key) {
        String jsonData = PrefUtils.getString(context, "SETTING_PRE", UserPrefKeys.SEARCH_KEY_ARRAY.key, UserPrefKeys.SEARCH_KEY_ARRAY.defaultValue);
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the stored text is not a JSON array, jsonArray stays null and nothing is written, so
        // the stored value stays as it was.
        if (jsonArray != null) {
            List<String> keys = jsonArrayToList(jsonArray);
            // Removing the earlier copy before inserting at index 0 keeps each key in the list
            // only once.
            if (keys.contains(key)) {
                keys.remove(key);
            }
            keys.add(0, key);
            String data = listToJsonArray(keys).toString();
            PrefUtils.putString(context, "SETTING_PRE", UserPrefKeys.SEARCH_KEY_ARRAY.key, data);
        }
    }

    public static boolean isFileValid(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        return isFileValid(new File(filePath));
    }

    /**
     * A file of zero bytes counts as invalid, so openChapter treats an empty chapter file as
     * missing and downloads it again.
     */
    public static boolean isFileValid(File file) {
        if (file != null && file.exists() && file.length() > 0) {
            return true;
        }
        return false;
    }

    public static Bitmap decodeResource(Resources resources, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = resources.openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        // The stream is closed after decoding, and a failure to close is ignored. decodeStream
        // returns null if the resource cannot be decoded.
        try {
            is.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Opens the reader for a chapter. When the local file is missing or empty, the file is first
     * downloaded from chapter.content into chapter.folder at chapter.filePath. A null chapter does
     * nothing.
     */
    public static void openChapter(final Activity context, final ChapterBean chapter, final EbookBean ebook) {
        if (chapter != null) {
            if(AppUtils.isFileValid(chapter.filePath)) {
                // The book is posted as a sticky event before the reader starts, so the reader
                // receives it when it registers later. Request code 9 identifies the reader's
                // result in the calling activity. When the caller is itself the reader, it
                // finishes, so the new reader replaces it.
                EventBus.getDefault().postSticky(ebook);
                Intent intent = new Intent(context, EbookReaderActivity.class);
                intent.putExtra("intent_chapter_bean", chapter);
                context.startActivityForResult(intent, 9);
                if (context instanceof EbookReaderActivity) {
                    context.finish();
                }
            } else {
                // Cleared so that showLoadingDialog builds a new dialog for this activity instead
                // of re-showing the dialog from an earlier call.
                loadingDialog = null;
                loadingDialog = showLoadingDialog(context, false, loadingDialog, null);
                downloadFile(chapter.content, chapter.folder, chapter.filePath, new DownloadListener() {
                    @Override
                    public void onSuccess(String path) {
                        System.out.println("devtag download ebook success=" + path);
                        // The listener runs on the download worker thread, so the dialog and
                        // activity work is posted to the UI thread.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.dismissDialog(context, loadingDialog);
                                EventBus.getDefault().postSticky(ebook);
                                Intent intent = new Intent(context, EbookReaderActivity.class);
                                intent.putExtra("intent_chapter_bean", chapter);
                                context.startActivityForResult(intent, 9);
                                if (context instanceof EbookReaderActivity) {
                                    context.finish();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        System.out.println("devtag download ebook fail=" + errorMessage);
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showToast(context, R.string.data_load_fail);
                                dismissDialog(context, loadingDialog);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Data is written to filePath + ".temp" and renamed only after the stream ends, so isFileValid
     * never sees a half-written file under the final name. The listener is called on the worker
     * thread. A status other than 200 reaches onFailure, as does any IOException.
     */
    public static void downloadFile(final String fileUrl, final String folder, final String filePath, final DownloadListener listener) {
        ThrottledTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // startPos is always 0, so the output stream opens without append, and each
                    // run overwrites any temp file left from an earlier attempt.
                    long startPos = 0;
                    String tempPath = filePath + ".temp";
                    // If the folder or temp file cannot be created, opening the output stream
                    // throws and the listener gets onFailure.
                    File folderFile = new File(folder);
                    if (!folderFile.exists()) {
                        folderFile.mkdirs();
                    }
                    File tempFile = new File(tempPath);
                    if (!tempFile.exists()) {
                        tempFile.createNewFile();
                    }
                    URL url = new URL(fileUrl);
                    HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                    // The connect timeout is 3 seconds and each read may wait 6 seconds. A timeout
                    // throws SocketTimeoutException, which is an IOException, so it reaches
                    // onFailure.
                    conn.setReadTimeout(6000);
                    conn.setConnectTimeout(3000);
                    conn.setRequestMethod("GET");
                    // identity asks the server to send the body uncompressed, so the bytes saved
                    // are the file itself.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.connect();
                    // 获取文件大小
                    long totalSize = conn.getContentLength();
                    long currentPos = startPos;
                    if (conn.getResponseCode() == 200) {
                        InputStream input = conn.getInputStream();
                        FileOutputStream output = new FileOutputStream(tempPath, startPos > 0);
                        byte[] buffer = new byte[1024];
                        int length = -1;
                        // read returns -1 at end of stream; a read of 0 bytes just loops again.
                        while ((length = input.read(buffer)) >= 0) {
                            currentPos += length;
                            output.write(buffer, 0, length);
                        }
                        output.flush();
                        input.close();
                        output.close();
                    } else {
                        // The connection is closed before throwing, and the catch below passes
                        // "HTTP <code>" to onFailure.
                        IOException failure = new IOException("HTTP " + conn.getResponseCode());
                        conn.disconnect();
                        throw failure;
                    }
                    conn.disconnect();
                    // 下载完成后将临时文件改名为正式文件
                    if (tempPath.indexOf(".temp") >= 1) {
                        File file = new File(tempPath);
                        File newFile = new File(filePath);
                        file.renameTo(newFile);
                        System.out.println("devtag file rename " + tempPath + "  newFile=" + filePath);
                    }
                    listener.onSuccess(filePath);
                } catch (IOException e) {
                    listener.onFailure(e.getMessage());
                }
            }
        }, true);
    }

    /**
     * 主动取消加载进度对话框
     */
    public static void dismissDialog(final Context context, final ProgressDialog dialog) {
        // Dismissal is skipped while the activity is finishing, and any exception thrown by
        // dismiss is swallowed.
        if (AppUtils.isActivityAlive(context) && dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 显示加载进度对话框，对话框为空时新建，否则直接显示
     *
     * @param context    页面上下文
     * @param cancelable 是否可取消
     * @param dialog     进度对话框
     * @param listener   取消监听
     * @return 进度对话框
     */
    public static ProgressDialog showLoadingDialog(final Context context, final boolean cancelable, ProgressDialog dialog, final DialogInterface.OnCancelListener listener) {
        // While the activity is finishing, the dialog passed in (possibly null) is returned
        // untouched. A new dialog is indeterminate, and its content is replaced by the
        // oppoos_loading layout. If ProgressDialog.show throws, null is returned.
        if (AppUtils.isActivityAlive(context)) {
            if (dialog == null) {
                try {
                    dialog = ProgressDialog.show(context, context.getString(R.string.communal_progress_dialog_loading), context.getString(R.string.communal_progress_dialog_waiting), true, cancelable);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setContentView(R.layout.oppoos_loading);
                    dialog.setOnCancelListener(listener);
                } catch (Exception e) {
                }
            } else {
                dialog.show();
            }
        }
        return dialog;
    }

    /**
     * 判断页面上下文是否存活
     *
     * @param context 页面上下文
     * @return 是否存活，false：页面正在结束，其余情况（含空上下文）为 true
     */
    public static boolean isActivityAlive(Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return false;
        }
        return true;
    }

    /**
     * downloadFile calls onSuccess with the final file path after renaming the temp file, or
     * onFailure with the exception's message.
     */
    public interface DownloadListener {
        public void onSuccess(String path);

        public void onFailure(String errorMessage);
    }
}
