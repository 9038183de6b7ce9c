/*
 * Copies every asset file under the folder named by the type to a folder of the same name under
 * Photo_Res on external storage, off the main thread. A static registry of in-progress types lets
 * callers refuse a second task for a type and tell when none are left. The constructor fills the
 * registry, and onPostExecute or onCancelled empties it. The listener must be set before execute,
 * since onPreExecute calls onStart at once. Progress, result and error all reach the listener on
 * the main thread.
 */
package com.prisario.photores;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class CopyTask extends AsyncTask<String, Integer, Integer> {
    private String type;
    private Context context;
    /**
     * Shared by all instances; Vector makes each add, remove and contains call synchronized.
     */
    private static final Vector<String> types = new Vector<String>();
    private OnCopyListener listener;
    private static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Photo_Res/";

    public CopyTask(Context context, String type) {
        this.context = context;
        this.type = type;
        types.add(type);
    }

    public void setOnCopyListener(OnCopyListener listener) {
        this.listener = listener;
    }

    public static boolean contains(String type) {
        return types.contains(type);
    }

    public static boolean hasTask() {
        return !types.isEmpty();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart(type);
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            copyFileOfType();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Code 1 means external storage is not mounted, and 2 means an asset read or file
            // write failed; onPostExecute maps each code to an error message.
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return 2;
        }
        return 0;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onProgress(type, values[0], values[1]);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // On failure the listener gets onError first and then onResult with false.
        if (listener != null && result == 0) {
            listener.onResult(type, true);
        } else if (listener != null && result != 0) {
            listener.onError(result == 1 ? "Mobile phone sdcard does not exist"
                    : "Mobile phone sdcard need enough space");
            listener.onResult(type, false);
        }
        types.remove(type);
    }

    @Override
    protected void onCancelled(Integer result) {
        if (listener != null) {
            listener.onResult(type, false);
        }
        types.remove(type);
    }

    private void copyFileOfType() throws IOException, IllegalArgumentException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IllegalArgumentException();
        }

        long time = System.currentTimeMillis();
        String[] paths = context.getAssets().list(type);

        // Stops between files once cancelled; a file already being copied is finished first.
        for (int i = 0; i < paths.length && !isCancelled(); i++) {
            copy(paths[i]);
            final long now = System.currentTimeMillis();
            // Progress is published at most once per 500 ms, so a run that copies 12 files in 400
            // ms reports none, and the last report can fall short of the total.
            if (now - time > 500) {
                publishProgress(i + 1, paths.length);
                time = now;
            }
        }
    }

    private void copy(String name) throws IOException {

        final String newPath = type + "/" + name;
        InputStream in = null;
        FileOutputStream fos = null;

        File file = new File(BASE_PATH + newPath);

        // Files already at the target are skipped, so a rerun copies only what is missing.
        if (!file.exists()) {
            // Data goes to a temp file in the same folder and is renamed only after a full copy,
            // so a failed or interrupted copy leaves no partial file under the final name.
            File tempFile = new File(BASE_PATH + type + "/temp");
            //不存在父目录就创建
            if (!tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }
            if (tempFile.exists()) {
                tempFile.delete();
            }

            try {
                tempFile.createNewFile();
                fos = new FileOutputStream(tempFile);
                in = context.getAssets().open(newPath);

                byte[] buffer = new byte[2048];
                int len = -1;

                while ((len = in.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                tempFile.renameTo(file);
            } catch (Exception e) {
                // Any failure, including a missing asset, becomes an IOException, which
                // doInBackground turns into code 2.
                throw new IOException();
            } finally {
                Util.close(in);
                Util.close(fos);

            }
        }

    }

    public static interface OnCopyListener {
        void onStart(String type);

        void onProgress(String type, int progress, int total);

        void onResult(String type, boolean result);

        void onError(String errorMsg);
    }
}
