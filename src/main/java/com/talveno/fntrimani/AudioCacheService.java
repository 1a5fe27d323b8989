package com.talveno.fntrimani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// This is a hub for downloading and saving Audio Cache files
// This is the starter for downloading, loading, and saving files. You should always start or send actions to the service before interacting with it through the interface
public class AudioCacheService extends Service implements AudioCacheInterface {

    // Class variables
    AudioCacheMap cacheMap; // This is a reference to the cache map for the currently loaded file
    /**
     * Static, so maps outlive any single service instance. Keyed by cache filename, and created
     * lazily in putCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // This is a map of filenames to loaded audio cache maps, N.B. These are loaded AudioCacheMap variables, that means they are live (not just a manifest)
    String currentFilename=""; // Current file
    // File downloader status variables
    private Set<String> pendingUrls;
    private int activeDownloads;
    // This is for the service notification
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // File saver variables
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
    private long lastSavedTime;
    private long lastUpdateTime;
    LocalBroadcastManager localBroadcastManager;

    // Audio Cache Loader variables
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;
    private String pendingLoadFilename="";

    // Audio Cache Updater variables
    private AudioCacheUpdaterReceiver updaterReceiver;

    // External listener
    private AudioCacheInterface.StatusListener externalListener;

    // These are the methods that file interactions call
    // If a file was deleted, remove it from the cache
    private AudioCacheMap.DeleteListener deleteListener=new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String filename,String toPath,boolean success) {
            // The map reports the result of its own file deletions here.
            if(success) { broadcastDeleted(filename,toPath); }
            else { broadcastErrorMessage(filename,getString(R.string.unable_to_delete_file,toPath)); }
        }
    };
    private StatusListener statusListener=new StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState state) {
            // Any status change marks the map as changed for hasChanged.
            lastUpdateTime=System.currentTimeMillis();
            // Report the change back to the local broadcast manager
            Intent intent=new Intent();
            // Every status change is broadcast locally with the state name and the file key.
            intent.setAction("com.talveno.fntrimani.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.talveno.fntrimani.extra.STATUS",state.name());
            intent.putExtra("com.talveno.fntrimani.extra.FILE",file);
            localBroadcastManager.sendBroadcast(intent);
            if(externalListener!=null) { externalListener.onStatusChanged(file,state); }
        }
    };

    public AudioCacheService() {
        // The status listener is attached in onCreate, not here.
        cacheMap=new AudioCacheMap(deleteListener);
    }

    // static
    // Stores the cache map for a filename, or removes it when no map is given
    public static void putCache(String filename,AudioCacheMap map) {
        // Null or empty filenames are ignored. A null map removes the entry.
        if(filename!=null&&filename.length()>0) {
            if(cacheMaps==null) { cacheMaps=new ConcurrentHashMap<String, AudioCacheMap>(); }
            if(map!=null) { cacheMaps.put(filename,map); }
            else { cacheMaps.remove(filename); }
        }
    }

    private boolean hasChanged() {
        // Dirty check by timestamps. lastUpdateTime moves on every status change or merge.
        // lastSavedTime moves only when the saver confirms SAVED, so a save that errors or is
        // cancelled leaves this true. Example: update at 1000 and save confirmed at 1500 gives
        // false; a new status at 1600 gives true.
        return (lastUpdateTime>lastSavedTime);
    }

    // Saves the current cache if it changed since the last save
    private void saveCurrent() {
        if(hasChanged()) {
            startSaving(currentFilename,cacheMap);
        }
    }

    // This marks a cache file as not found
    private static void markNotFound(Context context, String filename) {
        if(filename!=null&&filename.length()>0) {
            // Flags live in a preferences file named after this class, under the key "notfound_"
            // plus the filename.
            SharedPreferences sp=context.getSharedPreferences(AudioCacheService.class.getSimpleName(),Context.MODE_PRIVATE);
            if(sp!=null) {
                SharedPreferences.Editor spe=sp.edit();
                if(spe!=null) {
                    spe.putBoolean("notfound_"+filename,true);
                    spe.apply();
                }
            }
        }
    }

    // Whether a file has been marked as not found
    static boolean hasNotFound(Context context, String filename) {
        boolean notFound=false;
        // The filename must not be null here. An empty name always gives false.
        if(filename.length()>0) {
            SharedPreferences sp=context.getSharedPreferences(AudioCacheService.class.getSimpleName(),Context.MODE_PRIVATE);
            if(sp!=null) { notFound=sp.getBoolean("notfound_"+filename,false); }
        }
        return notFound;
    }

    // This returns a cache map for a given filename
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map=null;
        if(filename!=null&&filename.length()>0) {
            if(cacheMaps!=null) { map=cacheMaps.get(filename); }
        }
        return map;
    }

    // This method merges a filename's cache variables into the current cache; updates the current file to the new file
    private boolean mergeAndDelete(String filename) {
        // Don't do anything on the current file
        if(filename!=null&&filename.length()>0&&!filename.equals(currentFilename)) {
            // Merge the cache files and delete the files
            // If no map for the given filename, return nothing
            AudioCacheMap newerMap=AudioCacheService.getCacheMap(filename);
            if(newerMap!=null) {
                // Merge in the old map into the new if one provided
                newerMap.deleteListener=deleteListener;
                newerMap.statusListener=statusListener;
                // Entries from the current map are merged into the loaded one, and the loaded
                // one becomes current. It is stored under currentFilename, not under the
                // loaded filename.
                if(newerMap!=cacheMap&&cacheMap!=null) {
                    // Only merge if not the same map
                    newerMap.merge(cacheMap);
                }
                cacheMap=newerMap;
                AudioCacheService.putCache(currentFilename,cacheMap);
                // Delete the file
                final File file=getFileStreamPath(filename);
                // Absolute path of the private app file named by filename.
                final String path=file.getAbsolutePath();
                if(file.exists()) {
                    FileDeleter deleter=new FileDeleter((success) -> {
                    });
                    deleter.execute(path);
                }
                // Mark the file as not found so that it doesn't keep checking it
                AudioCacheService.markNotFound(AudioCacheService.this,filename);
                // and remove the map
                // The merged map now lives under currentFilename, so the entry for the source
                // file is dropped.
                if(cacheMaps!=null) { cacheMaps.remove(filename); }
                // And that's it
                return true;
            }
        }
        return false;
    }

    // This returns the last path segment of a filename
    private static String getFileName(String filename) {
        String name=filename;
        if(filename==null) { return ""; }
        // Returns the text after the last '/', or after the last '\\' only when there is no '/'.
        // Example: "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", and null gives "".
        int lastdelimiter=filename.lastIndexOf('/');
        if(lastdelimiter<0) { lastdelimiter=filename.lastIndexOf('\\'); }
        if(lastdelimiter>=0) { name=filename.substring(lastdelimiter+1); }
        return name;
    }

    // This sends a download for a cache file other than the current one to the AudioCacheUpdater
    private final void startUpdater(String filename,String key,String path,Intent data) {
        // The updater needs the cache filename, the key and the path. A missing value sends
        // nothing.
        if(filename==null||filename.isEmpty()) { return; }
        if(key==null||key.isEmpty()) { return; }
        if(path==null||path.isEmpty()) { return; }
        Intent intent=new Intent("com.talveno.fntrimani.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
        // Include any of the status bits from the downloader, such as autoplay and the pending intent
        if(data!=null) { intent.putExtras(data.getExtras()); }
        intent.putExtra("com.talveno.fntrimani.extra.AUDIO_CACHE_FILENAME",filename);
        intent.putExtra("com.talveno.fntrimani.extra.KEY",key);
        intent.putExtra("com.talveno.fntrimani.extra.PATH",path);
        // On Android 8 and later, a service started this way must call startForeground shortly
        // after starting.
        ContextCompat.startForegroundService(this,intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcast manager is the local information center; anyone registered to it will get the information
        localBroadcastManager=LocalBroadcastManager.getInstance(this);

        notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. The id "audio_cache" must match the one
        // given to the builder.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
            String name=getString(R.string.audio_manager_notification_channel);
            // Low importance, so the download notification makes no sound.
            NotificationChannel mChannel=new NotificationChannel("audio_cache",name,NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // EMPTY is a shared placeholder and is replaced, so a listener is never attached to it.
        if(cacheMap==null||cacheMap==AudioCacheMap.EMPTY) {
            cacheMap=new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener=statusListener;

        // Create the downloader receiver to receive broadcast data
        if(downloaderReceiver==null) {
            IntentFilter intentFilter=new IntentFilter("com.talveno.fntrimani.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.talveno.fntrimani.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.talveno.fntrimani.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.talveno.fntrimani.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.talveno.fntrimani.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver,intentFilter);
        }

        // Create the saver receiver to receive broadcast data
        if(saverReceiver==null) {
            IntentFilter intentFilter=new IntentFilter("com.talveno.fntrimani.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.talveno.fntrimani.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.talveno.fntrimani.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver=new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver,intentFilter);
            // Cleared so a stale name cannot block the first startSaving.
            savingFilename="";
        }

        // Add a broadcast receiver to save the file once loaded
        if(loaderReceiver==null) {
            IntentFilter intentFilter=new IntentFilter("com.talveno.fntrimani.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.talveno.fntrimani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.talveno.fntrimani.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.talveno.fntrimani.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver=new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver,intentFilter);
            // Cleared so a stale name cannot block the first startLoading.
            loadingFilename="";
        }

        // Create updater receiver
        if(updaterReceiver==null) {
            IntentFilter intentFilter=new IntentFilter("com.talveno.fntrimani.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.talveno.fntrimani.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.talveno.fntrimani.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver=new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver,intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the receivers
        if(downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if(saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFilename="";
        }
        if(loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFilename="";
        }
        if(updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        // Runs before cacheMap is cleared, since startSaving needs the map. This instance no
        // longer receives the saver's result broadcasts.
        saveCurrent();
        // Detach the listeners from the map
        if(cacheMap!=null) {
            // The map stays in the static cacheMaps after the service is destroyed. Detaching the
            // listeners keeps later changes from calling back into this instance.
            cacheMap.statusListener=null;
            cacheMap.deleteListener=null;
        }
        cacheMap=null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. START_NOT_STICKY means the system does not
        // restart the service with a null intent.
        String action=intent.getAction();
        // start is used to start the service
        if(action.equals("com.talveno.fntrimani.AudioCache.action.START")) {
        }
        // save sends the file to the background to be saved
        else if(action.equals("com.talveno.fntrimani.AudioCache.action.SAVE_CACHE")) {
            String filename=intent.getStringExtra("com.talveno.fntrimani.extra.FILENAME");
            if(filename==null||filename.length()==0) {
                if(currentFilename!=null&&currentFilename.length()>0) { filename=currentFilename; }
            }
            // If not changed, just exit
            boolean onlyIfChanged=intent.getBooleanExtra("com.talveno.fntrimani.extra.ONLY_IF_CHANGED",false);
            // Default to true unless requested otherwise
            if(!onlyIfChanged||hasChanged()) {
                // Has changed or always saving
                saveCache(filename);
            }
        }
        // load reads a cache file in the background
        else if(action.equals("com.talveno.fntrimani.AudioCache.action.LOAD_CACHE")) {
            String filename=intent.getStringExtra("com.talveno.fntrimani.extra.FILENAME");
            if(filename==null||filename.length()==0) {
                if(currentFilename!=null&&currentFilename.length()>0) { filename=currentFilename; }
            }
            startLoading(filename);
        }
        else if(action.equals("com.talveno.fntrimani.AudioCache.action.SET_ITEM")) {
        }
        // download starts a downloader
        else if(action.equals("com.talveno.fntrimani.AudioCache.action.DOWNLOAD")) {
            boolean overwrite=intent.getBooleanExtra("com.talveno.fntrimani.extra.OVERWRITE",false);
            boolean autoplay=intent.getBooleanExtra("com.talveno.fntrimani.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent=intent.getParcelableExtra("com.talveno.fntrimani.extra.AUTOPLAY_INTENT");
            startDownload(intent.getStringExtra("com.talveno.fntrimani.extra.FROM_URI"),overwrite,autoplay,autoplayIntent);
        }
        // Delete deletes a file from storage
        else if(action.equals("com.talveno.fntrimani.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.talveno.fntrimani.extra.FROM_URI"));
        }
        // The service is not recreated after being killed. Callers must start it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }



    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    // Send signal to the status listener and to the broadcast receiver
    public final void setStatus(String filename,CacheItem.CacheState state) {
        if(cacheMap!=null) { cacheMap.setStatus(filename,state); }
    }
    public final void markCached(String filename,boolean cached) {
        if(cacheMap!=null) { cacheMap.setCached(filename,cached); }
    }
    public final void setProgress(String filename,int value) {
        if(cacheMap!=null) { cacheMap.setProgress(filename,value); }
    }

    // Sets the current filename to save to and load from, this might be empty but it must be set prior to loading or saving
    final void setCurrentFilename(String filename,boolean merge) {
        // Find the cache map for the filename and merge in if needed
        AudioCacheMap map=AudioCacheService.getCacheMap(filename);
        // Unknown filename: an empty map is stored right away so getCacheMap finds it while the
        // loader runs in the background.
        if(map==null) {
            cacheMap=new AudioCacheMap(deleteListener);
            cacheMap.statusListener=statusListener;
            // Put the initial map in memory
            AudioCacheService.putCache(filename,cacheMap);
            // And start loading the file
            startLoading(filename);
        } else {
            // Map loaded, no need to start loading a new one
            map.deleteListener=deleteListener;
            map.statusListener=statusListener;
            if(merge) {
                // Merge the current map into this one
                if(cacheMap!=null&&map!=cacheMap) { map.merge(cacheMap); }
            }
            cacheMap=map;
        }
        // Set last. The loader's LOADED broadcast is applied only when its filename equals this
        // value.
        currentFilename=filename;
    }

    // This is the method that starts the AudioCacheLoader, which loads the file in the background
    final void startLoading(String filename) {
        // Don't duplicate, and don't run if not set
        if(filename!=null&&filename.length()>0&&!filename.equals(loadingFilename)) {
            Intent intent=new Intent(AudioCacheService.this,AudioCacheLoader.class);
            intent.putExtra("com.talveno.fntrimani.extra.FILENAME",filename);
            // Set before the loader starts, so a repeat call made meanwhile is ignored.
            loadingFilename=filename;
            AudioCacheService.this.startService(intent);
            // Remove pending load
            if(filename.equals(pendingLoadFilename)) { pendingLoadFilename=""; }
        }
    }

    // This is the method that starts the AudioCacheSaver, which saves the file in the background
    private void startSaving(String filename,AudioCacheMap map) {
        // Don't duplicate, and don't run if not set
        if(filename!=null&&filename.length()>0&&map!=null&&!filename.equals(savingFilename)) {
            final Intent intent=new Intent(AudioCacheService.this,AudioCacheSaver.class);
            // Make sure this map is stored in memory
            AudioCacheService.putCache(filename,map);
            intent.putExtra("com.talveno.fntrimani.extra.FILENAME",filename);
            savingFilename=filename;
            ContextCompat.startForegroundService(this,intent);
        }
    }

    // Sends a signal to start downloading a file to the current cache dir
    //
    // This step is done first, so we have to create the cache record and then the file will be downloaded
    //
    public final boolean startDownload(String fromUri,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent) {
        // Make sure the entire service doesn't get stopped
        if(isPending(fromUri)) { return true; } // Already downloading
        if(cacheMap==null||fromUri==null||fromUri.length()==0) { return false; }
        // If overwriting then don't worry about anything else, we'll save over it
        if(!overwrite) {
            // If already downloaded then return
            if(cacheMap.isCached(fromUri)) {
                String path=cacheMap.getPath(fromUri);
                File file=new File(path);
                if(file.exists()) {
                    // Cached and still on disk, so nothing is downloaded. If the entry is cached
                    // but the file is gone, execution falls through and downloads it again.
                    cacheMap.setStatus(fromUri,CacheItem.CacheState.READY);
                    Intent intent=new Intent();
                    intent.setAction("com.talveno.fntrimani.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.talveno.fntrimani.extra.FROM_URI",fromUri);
                    intent.putExtra("com.talveno.fntrimani.extra.TO_PATH",path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
        }
        if(!NetworkChecker.isAvailable()) { return false; }
        cacheMap.setStatus(fromUri,CacheItem.CacheState.QUEUED);
        // The return value is ignored, so an existing directory is not an error.
        File dir=new File(cacheMap.getDirectory());
        dir.mkdirs();
        // The filename must be set before getPath is read below, since the destination path
        // depends on it.
        String filename=cacheMap.generateFilename(fromUri);
        cacheMap.setFilename(fromUri,filename);
        Intent intent=new Intent(this,FileDownloader.class);
        intent.putExtra("com.talveno.fntrimani.extra.FROM_URI",fromUri);
        intent.putExtra("com.talveno.fntrimani.extra.TO_PATH",cacheMap.getPath(fromUri));
        intent.putExtra("com.talveno.fntrimani.extra.ACCEPT_HEADER","audio/*");
        intent.putExtra("com.talveno.fntrimani.extra.AUTOPLAY",autoplay);
        // Records which cache file owns this download. The downloader echoes it back, and
        // FileDownloaderReceiver compares it with currentFilename.
        intent.putExtra("com.talveno.fntrimani.extra.AUDIO_CACHE_FILENAME",currentFilename);
        intent.putExtra("com.talveno.fntrimani.extra.TIMESTAMP",System.currentTimeMillis());
        if(autoplayIntent!=null) { intent.putExtra("com.talveno.fntrimani.extra.AUTOPLAY_INTENT",autoplayIntent); }
        // Don't overwrite
        intent.putExtra("com.talveno.fntrimani.extra.OVERWRITE",false);
        // Don't accept html pages
        ArrayList<String> unacceptableMimeTypes=new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.talveno.fntrimani.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
        // Clears the file name shown for any earlier download before the notification is shown
        // again.
        Notification notification=getNotificationBuilder().setContentText("").build();
        // Counts downloads holding the foreground state. decrementActive clamps it at zero and
        // leaves the foreground when it gets there.
        activeDownloads++;
        // Start foreground puts out the notification
        startForeground(R.id.audio_download_notification,notification);
        startService(intent);
        // Marked pending after the downloader is started. The DOWNLOADING broadcast adds it again,
        // which the set ignores.
        addPending(fromUri);
        return true;
    }

    // Saves the current cache map under the given filename
    final void saveCache(String filename) {
        startSaving(filename,cacheMap);
    }

    /**
     * Relays downloader broadcasts into the current map, the notification and the service's own
     * broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action=intent.getAction();
            String filename=intent.getStringExtra("com.talveno.fntrimani.extra.AUDIO_CACHE_FILENAME");
            // True only while the file that started the download is still current. Otherwise
            // events are applied only for URIs the current map contains.
            boolean isCurrentFile=(filename!=null&&filename.equals(currentFilename));

            if("com.talveno.fntrimani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri=intent.getStringExtra("com.talveno.fntrimani.extra.FROM_URI");
                // If the item is no longer in the current cache file then don't do anything, that means it's probably an inactive download
                if(fromUri!=null&&fromUri.length()>0) {
                    // Only report if current file or one of the files in the map
                    if(isCurrentFile||cacheMap.contains(fromUri)) {
                        String toPath=intent.getStringExtra("com.talveno.fntrimani.extra.TO_PATH");
                        cacheMap.setStatus(fromUri,CacheItem.CacheState.DOWNLOADING);
                        // Re-adds the URI so downloads started before a restart are tracked again.
                        addPending(fromUri);
                        Intent resend=new Intent();
                        resend.setAction("com.talveno.fntrimani.AudioCache.broadcast.DOWNLOADING");
                        resend.addCategory(Intent.CATEGORY_DEFAULT);
                        resend.putExtra("com.talveno.fntrimani.extra.FROM_URI",fromUri);
                        resend.putExtra("com.talveno.fntrimani.extra.TO_PATH",toPath);
                        localBroadcastManager.sendBroadcast(resend);
                    }
                }
            }

            // Report downloaded status and decrement active downloads; this was a successful download
            if("com.talveno.fntrimani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri=intent.getStringExtra("com.talveno.fntrimani.extra.FROM_URI");
                if(fromUri!=null&&fromUri.length()>0) {
                    if(isCurrentFile||cacheMap.contains(fromUri)) {
                        String toPath=intent.getStringExtra("com.talveno.fntrimani.extra.TO_PATH");
                        // Marks the entry cached before the DOWNLOADED status goes out, so
                        // listeners see both.
                        cacheMap.setCached(fromUri,true);
                        cacheMap.setStatus(fromUri,CacheItem.CacheState.DOWNLOADED);

                        if(intent.getBooleanExtra("com.talveno.fntrimani.extra.AUTOPLAY",false)) {
                            PendingIntent autoplay=intent.getParcelableExtra("com.talveno.fntrimani.extra.AUTOPLAY_INTENT");
                            // A pending intent that its owner has cancelled can no longer be sent.
                            // Autoplay is then skipped.
                            if(autoplay!=null) { try { autoplay.send(); } catch(PendingIntent.CanceledException ce) { /* Ignore */ } }
                        }
                        // Only decrement if the item is in the current file or pending
                        boolean decrement=isCurrentFile||isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri,toPath);
                        if(decrement) { decrementActive(); }
                    }
                    // If not the current file, send it to the updater
                    if(!isCurrentFile) {
                        String toPath=intent.getStringExtra("com.talveno.fntrimani.extra.TO_PATH");
                        // The updater receives the whole downloader intent, including autoplay and
                        // its pending intent.
                        startUpdater(filename,fromUri,toPath,intent);
                    }
                }
            }

            // Downloader progress
            else if("com.talveno.fntrimani.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress report; just pass along
                String fromUri=intent.getStringExtra("com.talveno.fntrimani.extra.FROM_URI");
                if(fromUri!=null&&fromUri.length()>0) {
                    if(isCurrentFile||cacheMap.contains(fromUri)) {
                        long count=intent.getLongExtra("com.talveno.fntrimani.extra.PROGRESS_BYTES",0);
                        long max=intent.getLongExtra("com.talveno.fntrimani.extra.TOTAL_BYTES",0);
                        String toPath=intent.getStringExtra("com.talveno.fntrimani.extra.TO_PATH");
                        String toFilename="";
                        if(toPath!=null) { toFilename=getFileName(toPath); }
                        // The notification progress only takes int values
                        Notification notification=getNotificationBuilder().setContentText(toFilename).setProgress((int)max,(int)count,false).build();
                        notificationManager.notify(R.id.audio_download_notification,notification);
                    }
                }
            }

            // Cancellation; this was a failed download
            else if("com.talveno.fntrimani.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri=intent.getStringExtra("com.talveno.fntrimani.extra.FROM_URI");
                if(fromUri!=null&&fromUri.length()>0) {
                    if(isCurrentFile||cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri,CacheItem.CacheState.CANCELLED);
                        // Only downloads that were counted are decremented. This keeps
                        // activeDownloads from being lowered for downloads started elsewhere.
                        if(isCurrentFile||isPending(fromUri)) {
                            removePending(fromUri);
                            decrementActive();
                        }
                    }
                }
            }

            // Downloader error
            else if("com.talveno.fntrimani.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri=intent.getStringExtra("com.talveno.fntrimani.extra.FROM_URI");
                if(fromUri!=null&&fromUri.length()>0) {
                    if(isCurrentFile||cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri,CacheItem.CacheState.ERROR);

                        String error_message=intent.getStringExtra("com.talveno.fntrimani.extra.ERROR_MESSAGE");
                        if(error_message!=null&&error_message.length()>0) {
                            Intent resend=new Intent();
                            resend.setAction("com.talveno.fntrimani.AudioCache.broadcast.ERROR");
                            resend.addCategory(Intent.CATEGORY_DEFAULT);
                            resend.putExtra("com.talveno.fntrimani.extra.ERROR_MESSAGE",error_message);
                            localBroadcastManager.sendBroadcast(resend);
                        }
                        else { broadcastError(); }
                        if(isCurrentFile||isPending(fromUri)) {
                            removePending(fromUri);
                            decrementActive();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. Merge loads fold a file's entries into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action=intent.getAction();

            // The current file was loaded and no longer needed
            if("com.talveno.fntrimani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename=intent.getStringExtra("com.talveno.fntrimani.extra.FILENAME");
                if(filename!=null&&filename.length()>0) {
                    // Not current map, instead just merge it into the current one
                    boolean mergeAndDelete=intent.getBooleanExtra("com.talveno.fntrimani.extra.MERGE_AND_DELETE",false);
                    if(mergeAndDelete) {
                        // True only when a map for the file was in cacheMaps and was merged.
                        if(mergeAndDelete(filename)) {
                            lastUpdateTime=System.currentTimeMillis(); // significant change
                            broadcastLoaded(filename);
                        }
                    }
                    // Loaded the current file
                    else if(filename.equals(currentFilename)) {
                        // Attaches the listeners to the map stored for this file and merges in the
                        // map used until now.
                        setCurrentFilename(filename,true);
                        if(filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename="";
                        }
                        lastUpdateTime=System.currentTimeMillis(); // significant change
                        broadcastLoaded(filename);
                        loadingFilename="";
                    }
                }
            }

            // Loading cancelled
            else if("com.talveno.fntrimani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename=intent.getStringExtra("com.talveno.fntrimani.extra.FILENAME");
                if(filename!=null&&filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename="";
                }
            }

            // File not found, mark that so the player doesn't keep trying
            else if("com.talveno.fntrimani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename=intent.getStringExtra("com.talveno.fntrimani.extra.FILENAME");
                boolean mergeAndDelete=intent.getBooleanExtra("com.talveno.fntrimani.extra.MERGE_AND_DELETE",false);
                // A missing file during a merge load is only remembered, so it is not tried again.
                // No error is broadcast for it.
                if(mergeAndDelete) { markNotFound(AudioCacheService.this,filename); }
                else if(filename!=null&&filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename="";
                }
            }

            // Error loading
            else if("com.talveno.fntrimani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename=intent.getStringExtra("com.talveno.fntrimani.extra.FILENAME");
                boolean mergeAndDelete=intent.getBooleanExtra("com.talveno.fntrimani.extra.MERGE_AND_DELETE",false);
                // Failures of merge loads are not reported. Only a failure of the file being
                // loaded as current is broadcast.
                if(!mergeAndDelete) {
                    if(filename!=null&&filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename="";
                    }
                }
            }
        }
    }

    /**
     * Tracks the save in progress and starts any load that was waiting for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action=intent.getAction();
            // File saved
            if("com.talveno.fntrimani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename=intent.getStringExtra("com.talveno.fntrimani.extra.FILENAME");
                // Ignores results for saves other than the one in progress.
                if(filename!=null&&filename.equals(savingFilename)) {
                    // Set when the save is confirmed, not when it starts.
                    lastSavedTime=System.currentTimeMillis();
                    Intent resend=new Intent();
                    resend.setAction("com.talveno.fntrimani.AudioCache.broadcast.SAVED");
                    resend.addCategory(Intent.CATEGORY_DEFAULT);
                    resend.putExtra("com.talveno.fntrimani.extra.FILENAME",filename);
                    localBroadcastManager.sendBroadcast(resend);
                    // And finished
                    savingFilename="";
                    // If a file has been pending load when saving finishes then start the loading
                    if(pendingLoadFilename!=null&&pendingLoadFilename.length()>0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename="";
                    }
                }
            }
            // Cancelled
            else if("com.talveno.fntrimani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename=intent.getStringExtra("com.talveno.fntrimani.extra.FILENAME");
                if(filename!=null&&filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename="";
                    // If a file has been pending load when saving finishes then start the loading
                    if(pendingLoadFilename!=null&&pendingLoadFilename.length()>0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename="";
                    }
                }
            }
            // Error
            else if("com.talveno.fntrimani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename=intent.getStringExtra("com.talveno.fntrimani.extra.FILENAME");
                if(filename!=null&&filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename="";
                    // If a file has been pending load when saving finishes then start the loading
                    if(pendingLoadFilename!=null&&pendingLoadFilename.length()>0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename="";
                    }
                }
            }
        }
    }

    /**
     * Handles results of downloads written into a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action=intent.getAction();

            // Successful save
            if("com.talveno.fntrimani.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri=intent.getStringExtra("com.talveno.fntrimani.extra.KEY");
                if(fromUri!=null&&fromUri.length()>0) {
                    String toPath=intent.getStringExtra("com.talveno.fntrimani.extra.PATH");
                    // This combines autoplay and intent
                    if(intent.getBooleanExtra("com.talveno.fntrimani.extra.AUTOPLAY",false)) {
                        PendingIntent autoplay=intent.getParcelableExtra("com.talveno.fntrimani.extra.AUTOPLAY_INTENT");
                        if(autoplay!=null) { try { autoplay.send(); } catch(PendingIntent.CanceledException ce) { /* Ignore */ } }
                    }
                    // If a previous downloader
                    if(isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri,toPath);
                        decrementActive();
                    } else {
                        broadcastDownloaded(fromUri,toPath);
                    }
                }
            }

            // Cancellation
            else if("com.talveno.fntrimani.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri=intent.getStringExtra("com.talveno.fntrimani.extra.KEY");
                if(fromUri!=null&&fromUri.length()>0) {
                    if(isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            }

            // Error
            else if("com.talveno.fntrimani.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri=intent.getStringExtra("com.talveno.fntrimani.extra.KEY");
                if(fromUri!=null&&fromUri.length()>0) {
                    if(isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;




    /**
     * Sent for downloads finished here and for those written by the updater.
     */
    final void broadcastDownloaded(String fromUri,String toPath) {
        Intent intent=new Intent();
        intent.setAction("com.talveno.fntrimani.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntrimani.extra.FROM_URI",fromUri);
        intent.putExtra("com.talveno.fntrimani.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    // This broadcasts that an error has occurred during file downloading or saving
    final void broadcastError() {
        Intent intent=new Intent();
        intent.setAction("com.talveno.fntrimani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an empty FILE extra and no ERROR_MESSAGE.
        intent.putExtra("com.talveno.fntrimani.extra.FILE","");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String file,String error_message) {
        Intent intent=new Intent();
        intent.setAction("com.talveno.fntrimani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // String that explains the error
        intent.putExtra("com.talveno.fntrimani.extra.ERROR_MESSAGE",error_message);
        // File name that the error happened on
        intent.putExtra("com.talveno.fntrimani.extra.FILE",file);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent=new Intent();
        intent.setAction("com.talveno.fntrimani.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntrimani.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent=new Intent();
        intent.setAction("com.talveno.fntrimani.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntrimani.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri,String toPath) {
        Intent intent=new Intent();
        intent.setAction("com.talveno.fntrimani.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntrimani.extra.FROM_URI",fromUri);
        intent.putExtra("com.talveno.fntrimani.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    // Pending URLs are the downloads that are still active
    private void addPending(String url) {
        // Created on first use. removePending sets it back to null when it empties, so null means
        // nothing is pending.
        if(pendingUrls==null) { pendingUrls=new ArraySet<String>(); }
        pendingUrls.add(url);
    }
    private void removePending(String url) { if(pendingUrls!=null) { pendingUrls.remove(url); if(pendingUrls.isEmpty()) { pendingUrls=null; } } }
    /**
     * A null URL is never pending.
     */
    final boolean isPending(String url) { return (pendingUrls!=null&&url!=null&&pendingUrls.contains(url)); }

    // decrements the active downloads and turns off the foreground status when there are no more downloads
    private void decrementActive() {
        activeDownloads-=1;
        // When the last download ends, the current map is saved if it changed. The foreground
        // notification is then removed.
        if(activeDownloads<=0) {
            activeDownloads=0;
            saveCurrent();
            stopForeground(true);
        }
    }

    // This returns a notification builder for emitting status notifications
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each update only changes the text and progress.
        if(notificationBuilder==null) {
            notificationBuilder=new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // Leaving this emitting will pop up the notification every time
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // AudioCacheInterface
    // Download an audio file to the cache; only download it if it's not already there
    public final boolean download(String fromUri) {
        // false means that it will not replace existing download if there
        return startDownload(fromUri,false,false,null);
    }
    // This deletes a file from the cache map
    public final boolean delete(String fromUri) {
        // If not in cache then return false
        if(cacheMap!=null&&fromUri!=null&&fromUri.length()>0) {
            // Returns false when the URI is not cached.
            if(cacheMap.isCached(fromUri)) {
                String filename=cacheMap.getPath(fromUri);
                if(filename!=null&&filename.length()>0) {
                    File file=new File(filename);
                    if(file.exists()) {
                        // Runs after the asynchronous delete. The entry is marked uncached only if
                        // the file was removed.
                        FileDeleter deleter=new FileDeleter((success) -> {
                            // Successfully deleted
                            if(success) {
                                // Only remove from map if the file successfully got deleted
                                cacheMap.setCached(fromUri,false);
                                // Set field so the UI gets updated
                                cacheMap.setStatus(fromUri,CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri,filename);
                            }
                            // Error deleting
                            else { broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,filename)); }
                        });
                        deleter.execute(filename);
                        return true;
                    }
                    // Just remove from cache map
                    cacheMap.setCached(fromUri,false);
                    // Set field so the UI gets updated
                    cacheMap.setStatus(fromUri,CacheItem.CacheState.READY);
                }
                return true; // Doesn't matter if the delete succeeded or not, it will always return true
            }
        }
        return false;
    }
    // Finds a cache entry for a URI (the cache entry contains URI and file path)
    public final CacheItem getItem(String fromUri) {
        if(cacheMap!=null) { return cacheMap.getItem(fromUri); }
        // Gives an empty item rather than null when there is no map.
        return CacheItem.empty();
    }
    public final boolean isDownloaded(String uri) {
        boolean result=false;
        // True when the map has an entry for the URI, whether or not its file is cached.
        if(cacheMap!=null) { result=cacheMap.contains(uri); }
        return result;
    }
    public final boolean isAvailable(String uri) {
        boolean result=false;
        // True only for entries marked cached.
        if(cacheMap!=null) { result=cacheMap.isCached(uri); }
        return result;
    }
    public final String getPath(String uri) {
        String result="";
        // Stays "" when there is no map.
        if(cacheMap!=null) { result=cacheMap.getPath(uri); }
        return result;
    }

}
