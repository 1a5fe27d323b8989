/*
 * Downloads one URL per request to a file or directory on the service's worker thread and reports
 * each stage to in-process listeners through local broadcasts: DOWNLOADING before the transfer,
 * PROGRESS from the reporter, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the
 * request extras, records the current URI and timestamp, and hands off to downloadFile, which
 * resolves the target, holds a Wi-Fi lock and passes a ProgressReporter to DownloadUtil. A CANCEL
 * intent is matched in onStartCommand against the recorded URI and timestamp and sets the shared
 * cancel flags that the reporter and onHandleIntent then read. Each broadcast copies the request's
 * extras, when there is a request, and adds the source URI.
 */
package com.talveno.fntrimani;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Requests run one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread. The cancel flags, the progress reporter and the current URI and
 * timestamp are volatile so both threads see them.
 */
public class FileDownloader extends IntentService {
   /**
    * Set in onCreate, and every send goes through it, so no broadcast can be sent before onCreate
    * has run.
    */
   LocalBroadcastManager broadcastManager;
   private volatile boolean cancelled;
   private volatile boolean cancelReported;
   /**
    * Written by the worker at the start of each request and read by onStartCommand to decide
    * whether a CANCEL names the running download.
    */
   private volatile String fromUri;
   private volatile long timestamp;
   /**
    * Replaced by a new reporter for each download, so a cancel sets the flag only on the reporter
    * of the current transfer.
    */
   volatile ProgressReporter progressReporter;
   
   public FileDownloader() {
      super("FileDownloader");
   }
   
   /**
    * Returns the written file, the existing file when overwrite is off and the file is present, or
    * null when url or toPath is null or the transfer throws IOException. If toPath is a directory,
    * a file name is guessed from the URL and appended: a URL ending in /docs/report.pdf, saved to
    * a directory, becomes that directory plus report.pdf.
    */
   private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
      if(url != null) {
         if(toPath == null) {
            return null;
         } else {
            File target = new File(toPath);
            String path;
            if(target.isDirectory()) {
               path = URLUtil.guessFileName(url, null, null);
               if(path == null) {
                  throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
               }
      
               target = new File(target, path);
            }
   
            // An existing target is returned untouched and without a DOWNLOADING broadcast, and
            // onHandleIntent then reports it as DOWNLOADED unless it has been cancelled.
            if(!overwrite && target.exists()) {
               return target;
            } else {
               WifiManager.WifiLock wifiLock = ((WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
   
               File result;
               try {
                  if(wifiLock != null) {
                     // The lock is not reference-counted, so the single release in finally undoes
                     // the acquire.
                     wifiLock.setReferenceCounted(false);
         
                     try {
                        wifiLock.acquire();
                     } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                     }
                  }
      
                  path = target.getAbsolutePath();
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.talveno.fntrimani.FileDownloader.broadcast.DOWNLOADING");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  if(requestIntent != null) {
                     // The request extras go in first so that the FROM_URI and TO_PATH put next
                     // override any values with the same names.
                     broadcast.putExtras(requestIntent.getExtras());
                  }
         
                  broadcast.putExtra("com.talveno.fntrimani.extra.FROM_URI", url);
                  broadcast.putExtra("com.talveno.fntrimani.extra.TO_PATH", path);
                  this.broadcastManager.sendBroadcast(broadcast);
                  // The reporter gets its own copy of the request intent and is stored in the
                  // shared field before the transfer starts, so a cancel that arrives during the
                  // transfer can set its flag.
                  this.progressReporter = new ProgressReporter(url, new Intent(requestIntent));
                  DownloadUtil.download(url, target, acceptHeader, unacceptableMimeTypes, this.progressReporter);
                  return target;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.sendErrorBroadcast(url, e.getMessage(), requestIntent);
                  result = null;
               } finally {
                  // isHeld keeps release from running on a lock that acquire never took, as after
                  // the UnsupportedOperationException above.
                  if (wifiLock != null && wifiLock.isHeld()) {
                     wifiLock.release();
                  }
      
               }
      
               return result;
            }
         }
      } else {
         return null;
      }
   }
   
   private void sendCancelledBroadcast(String url, Intent requestIntent) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.talveno.fntrimani.FileDownloader.broadcast.CANCELLED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      if(requestIntent != null) {
         broadcast.putExtras(requestIntent.getExtras());
      }
      
      broadcast.putExtra("com.talveno.fntrimani.extra.FROM_URI", url);
      this.broadcastManager.sendBroadcast(broadcast);
   }
   
   private void sendErrorBroadcast(String url, String errorMessage, Intent requestIntent) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.talveno.fntrimani.FileDownloader.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      if(requestIntent != null) {
         broadcast.putExtras(requestIntent.getExtras());
      }
      
      broadcast.putExtra("com.talveno.fntrimani.extra.FROM_URI", url);
      broadcast.putExtra("com.talveno.fntrimani.extra.ERROR_MESSAGE", errorMessage);
      this.broadcastManager.sendBroadcast(broadcast);
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // This runs on the main thread, possibly while the worker is still transferring. Setting
      // both flags stops further PROGRESS broadcasts and makes onHandleIntent report CANCELLED
      // instead of DOWNLOADED.
      this.cancelled = true;
      if(this.progressReporter != null) {
         this.progressReporter.cancelled = true;
      }
      
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent) {
      // A cancel was handled in onStartCommand: it is no download to check and report as an ERROR.
      if("com.talveno.fntrimani.FileDownloader.action.CANCEL".equals(intent.getAction())) {
         return;
      }
      this.fromUri = intent.getStringExtra("com.talveno.fntrimani.extra.FROM_URI");
      // A missing timestamp reads as 0, which turns off the staleness check for cancels.
      this.timestamp = intent.getLongExtra("com.talveno.fntrimani.extra.TIMESTAMP", 0L);
      String toPath = intent.getStringExtra("com.talveno.fntrimani.extra.TO_PATH");
      String acceptHeader = intent.getStringExtra("com.talveno.fntrimani.extra.ACCEPT_HEADER");
      ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.talveno.fntrimani.extra.UNACCEPTABLE_MIME_TYPES");
      // Overwriting is the default when the extra is absent.
      boolean overwrite = intent.getBooleanExtra("com.talveno.fntrimani.extra.OVERWRITE", true);
      if(this.fromUri != null && toPath != null) {
         File downloaded = this.downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
         // Cancellation is checked before the result, so a cancelled download reports CANCELLED
         // even when a file came back, unless onStartCommand has reported it already.
         if(this.cancelled) {
            if(!this.cancelReported) {
               this.sendCancelledBroadcast(this.fromUri, intent);
            }
         } else if(downloaded != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.talveno.fntrimani.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null) {
               broadcast.putExtras(intent.getExtras());
            }
   
            broadcast.putExtra("com.talveno.fntrimani.extra.FROM_URI", this.fromUri);
            broadcast.putExtra("com.talveno.fntrimani.extra.TO_PATH", downloaded.getAbsolutePath());
            this.broadcastManager.sendBroadcast(broadcast);
         }
      } else {
         // Reached when the URI or the target path is missing; the ERROR broadcast then carries
         // whatever URI was given, which may be null.
         this.sendErrorBroadcast(this.fromUri, this.getString(R.string.error_invalid_parameters), intent);
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if(action != null && action.equals("com.talveno.fntrimani.FileDownloader.action.CANCEL")) {
            String uri = intent.getStringExtra("com.talveno.fntrimani.extra.FROM_URI");
            long requestTimestamp = intent.getLongExtra("com.talveno.fntrimani.extra.TIMESTAMP", 0L);
            // A cancel request older than the running download is ignored
            boolean notStale;
            // For example, a cancel stamped 100 against a running download stamped 200 is stale
            // and ignored, while a stamp of 0 on either side always counts as not stale.
            if(requestTimestamp != 0L && this.timestamp != 0L && requestTimestamp < this.timestamp) {
               notStale = false;
            } else {
               notStale = true;
            }
   
            // A cancel with no URI stops whatever is running. Otherwise the URI must be non-empty,
            // equal to the running one and not stale. Because && binds tighter than ||, the
            // staleness test applies only to the named case.
            if(uri == null || uri.length() > 0 && uri.equals(this.fromUri) && notStale) {
               this.cancelled = true;
               if(this.progressReporter != null) {
                  this.progressReporter.cancelled = true;
               }
      
               // Marks the cancel as reported, so onHandleIntent does not send a second CANCELLED
               // for the same download.
               this.cancelReported = true;
               this.sendCancelledBroadcast(this.fromUri, intent);
               this.stopSelf();
            }
         }
      }
   
      // Every intent, a handled CANCEL included, is still queued for the worker, which is why
      // onHandleIntent returns early on CANCEL actions.
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * One reporter is made per download and passed to DownloadUtil. totalBytes stays 0 until
    * setTotalBytes runs, so any PROGRESS broadcast sent before then reports a total of 0.
    */
   private final class ProgressReporter implements DownloadUtil.ProgressListener {
      private String fromUri;
      private long totalBytes;
      private Intent originalIntent;
      volatile boolean cancelled;
      
      ProgressReporter(String fromUri, Intent originalIntent) {
         this.fromUri = fromUri;
         this.originalIntent = originalIntent;
      }
      
      // 5% of the total size, but at least 2 MB
      @Override
      public final int getMinimumChunkSize() {
         // For example, a 100 MB total gives 5 MB, a 10 MB total gives 0.5 MB so the 2 MB floor
         // applies, and a total still at 0 gives 2 MB.
         return Math.max((int)(0.05D * this.totalBytes), 2097152);
      }
      
      @Override
      public final boolean onProgress(long progressBytes) {
         // Once cancelled, no PROGRESS broadcast is sent. The return value hands the flag back to
         // the caller, where true means a cancel has been set.
         if(!this.cancelled) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.talveno.fntrimani.FileDownloader.broadcast.PROGRESS");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if(this.originalIntent != null) {
               broadcast.putExtras(this.originalIntent.getExtras());
            }
            
            broadcast.putExtra("com.talveno.fntrimani.extra.FROM_URI", this.fromUri);
            broadcast.putExtra("com.talveno.fntrimani.extra.PROGRESS_BYTES", progressBytes);
            broadcast.putExtra("com.talveno.fntrimani.extra.TOTAL_BYTES", this.totalBytes);
            FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
         }
         
         return this.cancelled;
      }
      
      @Override
      public final void setTotalBytes(long totalBytes) {
         this.totalBytes = totalBytes;
      }
   }
}
