/*
 * Downloads an HTTP response body into memory in blocks, shows a horizontal progress dialog with
 * the percentage, and passes the bytes to a subclass after a complete transfer. onPreExecute must
 * run first: it keeps the request so it can be aborted, takes a partial wake lock, and builds and
 * shows the dialog through the main-thread executor. handleResponse reads the body on the calling
 * thread and aborts if the user cancels the dialog. onPostExecute, which handleException also
 * reaches, releases the wake lock, dismisses the dialog on the main thread and shows a toast for
 * the outcome. The cancel flag is atomic because the dialog listener and the reading loop can run
 * on different threads.
 */
package com.norsazo.cooper.infrastructure.network.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.Toasts;
import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class DownloadDataHandler implements ResponseHandler {

    /**
     * Maximum number of bytes per read, and the size of the reusable read buffer.
     */
    private static final int BLOCK_SIZE = 4096;

    private final String tag = "DownloadDataHandler";

    private String title;
    private ProgressDialog mProgressDialog;
    private final AtomicBoolean mCancelled;
    private PowerManager.WakeLock mWakeLock;
    private Context ctx;
    private HttpRequestBase request = null;
    private Executor mainThreadExecutor;
    /**
     * Set only after the whole body has been read; it stays null after a cancel or a failure.
     */
    private byte[] data;

    public DownloadDataHandler(Executor mainThreadExecutor, Context ctx, String title) {
        mCancelled = new AtomicBoolean();
        this.ctx = ctx;
        this.title = title;
        this.mainThreadExecutor = mainThreadExecutor;
        mCancelled.set(false);
    }

    private void cancel() {
        mCancelled.set(true);
    }

    @Override
    public void handleResponse(String url, HttpResponse response) throws Exception {
        // Requires onPreExecute to have stored the request, since cancelling needs it to abort.
        Preconditions.checkState(request != null, "request must be set");
        HttpEntity entity = response.getEntity();
        InputStream content = entity.getContent();
        try {
            StreamHandler streamHandler = new StreamHandler(content, entity.getContentLength());
            while (streamHandler.readBlock()) {
                // Checked after every block, so a cancel stops reading at most one block later and
                // returns without setting data.
                if (mCancelled.get()) {
                    request.abort();
                    return;
                }
                onProgressUpdate(streamHandler.getProgress());
            }

            data = streamHandler.getStreamContents();

        } finally {
            // Closes the stream on every path, including an abort and a thrown read error.
            Closeables.closeQuietly(content);
        }
    }

    @Override
    public final void handleException(Exception e) {
        Log.e(tag, "Could not download data.", e);
        // Ends the download on failure. The wake lock is released, the dialog dismissed, and
        // because data is still null, the unable-to-download toast appears.
        onPostExecute();
    }

    @Override
    public final void onPreExecute(HttpRequestBase request) {
        this.request = request;
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Held until onPostExecute so the device keeps running during the transfer.
        mWakeLock.acquire();
        // The dialog is created inside this main-thread task; progress and dismiss tasks posted
        // later use the dialog it creates.
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                instantiateNotifications();
                mProgressDialog.show();
            }
        });
    }

    @Override
    public final void onPostExecute() {
        mWakeLock.release();
        mainThreadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                mProgressDialog.dismiss();

                // Toasts and the completion callback happen only for an Activity context; any
                // other context gets no report.
                if (ctx instanceof Activity) {
                    Activity activity = (Activity) ctx;
                    // A null result is checked first and shows the unable message;
                    // onDownloadComplete runs only when bytes exist and no cancel was requested.
                    if (data == null) {
                        Toasts.showProminentToast(activity, R.string.subtitle_file_download_unable_msg, Toast.LENGTH_LONG);
                    } else if (mCancelled.get()) {
                        Toasts.showProminentToast(activity, R.string.subtitle_file_download_cancelled_msg, Toast.LENGTH_SHORT);
                    } else {
                        Toasts.showProminentToast(activity, R.string.subtitle_file_download_complete_msg, Toast.LENGTH_SHORT);
                        onDownloadComplete(data);
                    }
                }
            }
        });
    }

    /**
     * Called when a download was completed.
     * 
     * @param data the downloaded bytes
     */
    public abstract void onDownloadComplete(byte[] data);

    private void onProgressUpdate(double progress) {
        // Converts the fraction to a truncated percentage; for example, 0.4567 becomes 45.
        final int value = (int) (progress * 100.0);
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The first update switches the dialog from indeterminate to a 0 to 100 bar.
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgress(value);
            }
        });
    }

    private void instantiateNotifications() {
        mProgressDialog = new ProgressDialog(ctx);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(ctx.getString(R.string.subtitle_file_download_in_progress_msg));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelable, so dismissing the dialog by the user sets the cancel flag that stops the
        // reading loop.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
            }
        });
    }

    private class StreamHandler {
        private long contentLength;
        private InputStream content;

        private boolean done = false;
        private final ByteArrayOutputStream result;
        private final byte[] buffer = new byte[BLOCK_SIZE];
        private long offset = 0;

        public StreamHandler(InputStream content, long contentLength) {
            this.content = content;
            this.contentLength = contentLength;
            this.result = new ByteArrayOutputStream();
        }

        private boolean readBlock() throws IOException {
            // never read past the announced length; reaching it ends the download
            int length = contentLength >= 0 ? (int) Math.min(BLOCK_SIZE, contentLength - offset) : BLOCK_SIZE;
            // A requested length of 0 means every announced byte has arrived, and it is treated
            // like end of stream.
            int read = length > 0 ? content.read(buffer, 0, length) : -1;
            if (read > 0) {
                result.write(buffer, 0, read);
                offset = offset + read;
            }
            // A read that returns 0 bytes keeps the loop running without adding data.
            this.done = read < 0;
            return !done;
        }

        public double getProgress() {
            // An unknown or zero length reports no progress instead of dividing by it.
            if (contentLength <= 0) {
                return 0;
            }
            return offset / ((double) contentLength);
        }

        public byte[] getStreamContents() {
            return result.toByteArray();
        }
    }

}
