/*
 * An activity that offers to format a newly inserted SD card and then finishes. onCreate asks
 * needTobeFormatted, which reads system properties and the card's capacity. If a format is
 * warranted, the activity shows an ask dialog and then a confirm dialog. Confirming starts the
 * platform ExternalStorageFormatter for the second storage volume and sets the newfs property. On
 * the next run, that property makes needTobeFormatted broadcast a default-storage change. Either
 * "no" button, or a media eject while the activity is resumed, finishes the activity. Lifecycle,
 * broadcast, back-press and result calls are also passed to FGLReceiver and RewardNetworkManager.
 */
package com.lorvoro.sdcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.android.internal.os.storage.ExternalStorageFormatter;
import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.showRewarded.RewardNetworkManager;
import com.sysafen.sdk.tools.Inject;
import com.sysafen.sdk.tools.InjectionMethod;
import com.sysafen.sdk.tools.InjectionUtils;
import com.sysafen.sdk.tools.InsertionLocation;

public class SDCardSettingActivity extends Activity {
    private static final String TAG="SDCardSettingActivity";
    private Context mContext;
    private static final String SYS_SDCARD_PATH = "sys.sdcard.path";
    /**
     * When this property equals the PERSIST_SYS_SDCARD_ID value, needTobeFormatted offers no
     * format.
     */
    private static final String SYS_SDCARD_ID= "sys.sdcard.id_old";
    private static final String PERSIST_SYS_SDCARD_ID = "persist.sys.sdcard.id";
    private static final String SYS_SDCARD_FS = "sys.sdcard.fs";
    private static final String SYS_SDCARD_NEWFS = "sys.sdcard.newfs";
    private static final String FS_EXFAT="exfat";

    private IntentFilter mReceiverFilter;
    /**
     * Finishing on eject keeps the format dialogs from staying up for a card that is gone.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                SDCardSettingActivity.this.finish();
            }
        }
    };

    /*
     ** reward network specific handling
     */
    @Inject
    (
            method = InjectionMethod.INSERT_OR_APPEND,
            insertion = InsertionLocation.START_OF_METHOD
    )
    public void sendBroadcast(Intent intent, String receiverPermission)
    {
        // A null action fails every equals check and falls to the final branch, which sends a real
        // broadcast.
        if("com.sysafen.INVOKE".equals(intent.getAction()))
        {
            // emulate broadcast for the backend invoke receiver
            FGLReceiver.emulateReceive(this, intent);
        }
        else if("com.sysafen.HOSTAPP_INITIALIZE".equals(intent.getAction()))
        {
            // do nothing
        }
        else if("com.sysafen.HOSTAPP_PAUSE".equals(intent.getAction()))
        {
            // do nothing
        }
        else if("com.sysafen.HOSTAPP_RESUME".equals(intent.getAction()))
        {
            // do nothing
        }
        else
        {
            InjectionUtils.END_INJECTION();
            super.sendBroadcast(intent, receiverPermission);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = this;
        // Media broadcasts carry a file: URI. A filter with no data scheme matches only intents
        // that have no data, so the eject would never arrive without addDataScheme.
        mReceiverFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        mReceiverFilter.addDataScheme("file");
        // finish() does not return early, so the SDK calls below still run even when no format is
        // offered.
        if(needTobeFormatted())
        {
            askFormatSdcard();
        } else {
            finish();
        }

        // for reward network
        FGLReceiver.onCreate(this);
        RewardNetworkManager.getInstance(this);
    }

    @Override
    @Inject
    (
            method = InjectionMethod.INSERT_OR_APPEND,
            insertion = InsertionLocation.START_OF_METHOD
    )
    public void sendBroadcast (Intent intent) {
        if("com.sysafen.INVOKE".equals(intent.getAction()))
        {
            // emulate broadcast for the backend invoke receiver
            FGLReceiver.emulateReceive(this, intent);
        }
        else if("com.sysafen.HOSTAPP_INITIALIZE".equals(intent.getAction()))
        {
            // do nothing
        }

        else if("com.sysafen.HOSTAPP_PAUSE".equals(intent.getAction()))
        {
            // do nothing
        }

        else if("com.sysafen.HOSTAPP_RESUME".equals(intent.getAction()))
        {
            // do nothing
        }

        else
        {
            InjectionUtils.END_INJECTION();
            super.sendBroadcast (intent);
        }

    }

    @Override
    protected void onResume() {
        // Unlike onStart and onStop, this method has no END_INJECTION call. The receiver is
        // registered after super.onResume.
        FGLReceiver.onResume(this);
        RewardNetworkManager.getInstance(this).onResume(this);
        super.onResume ();
        Log.d(TAG, "registerReceiver");
        registerReceiver(mReceiver, mReceiverFilter);
    }

    @Override
    protected void onPause() {
        RewardNetworkManager.getInstance(this).onPause(this);
        FGLReceiver.onPause(this);
        super.onPause();
        Log.d(TAG, "unregisterReceiver");
        // This call pairs with the registration in onResume, so the receiver is registered exactly
        // once per resume. Unregistering a receiver that is not registered would throw.
        unregisterReceiver(mReceiver);
    }

    private boolean needTobeFormatted() {
        boolean rc=true;
        // The limit is in decimal megabytes, so a nominal 2 GB card, about 2000 MB, is never
        // offered a format.
        final long miniExCard=4000;
        long externCapInMB;
        String id=SystemProperties.get(SYS_SDCARD_ID);
        String pid=SystemProperties.get(PERSIST_SYS_SDCARD_ID);
        String fs=SystemProperties.get(SYS_SDCARD_FS);
        String newfs=SystemProperties.get(SYS_SDCARD_NEWFS);
        String path=SystemProperties.get(SYS_SDCARD_PATH);

        // performFormat set this flag before the format. Here it is cleared and the change is
        // broadcast whatever the method later returns. An unset property reads as an empty string,
        // so equals is called on a non-null value.
        if(newfs.equals("yes"))//card was just formatted: make it the default storage
        {
            Log.d(TAG, "set default storage to new sdcard");
            SystemProperties.set(SYS_SDCARD_NEWFS, "");
            Intent intent = new Intent("nook.intent.action.ACTION_DEFAULT_STORAGE_CHANGE");
            intent.putExtra("VOLUME", 1);
            sendBroadcast(intent);
        }
        // When mount a new SD card, check fs type first
        if(fs != null && fs.equals(FS_EXFAT))
        {
            rc = false;
        }

        else if(id!=null && id.equals(pid))
        {
            rc=false;
        }
        else
        {
            try{
                StatFs stats = new StatFs(path);
                // Casting to long before multiplying avoids int overflow. For example, 3,906,250
                // blocks × 4096 bytes = 16,000,000,000 bytes, which gives 16000 MB. That is at
                // least 4000, so rc stays true.
                externCapInMB = ((long)stats.getBlockCount() * stats.getBlockSize())/1000/1000;
                Log.d(TAG,"sdcard capacity: "+externCapInMB);
                if(externCapInMB < miniExCard)
                    rc=false;
            } catch (Exception e){
                // If the path is empty or not mounted, StatFs throws. That is treated as "do not
                // format".
                rc=false;
            }
        }
        return rc;
    }

    /*
     ** reward network specific handling
     */
    @Inject
    (
            method = InjectionMethod.INSERT_OR_APPEND,
            insertion = InsertionLocation.START_OF_METHOD
    )
    protected void onStart () {
        FGLReceiver.onStart(this);
        InjectionUtils.END_INJECTION();
        super.onStart ();
    }

    @Inject
    (
            method = InjectionMethod.INSERT_OR_APPEND,
            insertion = InsertionLocation.START_OF_METHOD
    )
    protected void onStop () {
        FGLReceiver.onStop(this);
        InjectionUtils.END_INJECTION();
        super.onStop ();
    }

    @Inject
    (
            method = InjectionMethod.INSERT_OR_APPEND,
            insertion = InsertionLocation.START_OF_METHOD
    )
    public void onConfigurationChanged (Configuration newConfig) {
        RewardNetworkManager.getInstance(this).onConfigurationChanged(this, newConfig);
        InjectionUtils.END_INJECTION();
        super.onConfigurationChanged (newConfig);
    }

    private void askFormatSdcard() {
        // This is the first of two dialogs. Its positive button leads to confirmFormatSdcard, and
        // its negative button finishes the activity.
        AlertDialog.Builder aBuilder=new AlertDialog.Builder(mContext,android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        aBuilder.setTitle(17040673);
        aBuilder.setMessage(17040674);
        aBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        aBuilder.setPositiveButton(17040672,okFormat );
        aBuilder.setNegativeButton(android.R.string.no, cancelFormat);
        AlertDialog mDlg=aBuilder.create();

        mDlg.show();
    }

    @Inject
    (
            method = InjectionMethod.INSERT_OR_APPEND,
            insertion = InsertionLocation.START_OF_METHOD
    )
    public void onBackPressed () {
        // FGLReceiver is checked first, then RewardNetworkManager. The default back handling runs
        // only when neither consumes the press.
        if (!FGLReceiver.onBackPressed(this)) {
            if (!RewardNetworkManager.getInstance(this).onBackPressed(this)) {
                InjectionUtils.END_INJECTION();
                super.onBackPressed ();
            }
        }
    }

    private void confirmFormatSdcard() {
        AlertDialog.Builder aBuilder=new AlertDialog.Builder(mContext,android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        aBuilder.setTitle(17040673);
        // Only the message differs from askFormatSdcard. Here "yes" goes straight to
        // performFormat.
        aBuilder.setMessage(17040675);
        aBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        aBuilder.setPositiveButton(android.R.string.yes, performFormat);
        aBuilder.setNegativeButton(android.R.string.no, cancelFormat);
        AlertDialog mDlg=aBuilder.create();

        mDlg.show();
    }

    DialogInterface.OnClickListener performFormat=new android.content.DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {

            StorageManager sm = (StorageManager)getSystemService(Context.STORAGE_SERVICE);

            Intent intent = new Intent(ExternalStorageFormatter.FORMAT_ONLY);
            intent.setComponent(ExternalStorageFormatter.COMPONENT_NAME);
            // The volume at index 1 of this list is the one handed to the formatter service in the
            // storage_volume extra.
            StorageVolume[] storageVolumes = sm.getVolumeList();

            Log.d(TAG, "storageVolumes[1] = " + storageVolumes[1].getPath());
            intent.putExtra("storage_volume", storageVolumes[1]);

            startService(intent);
            // The next time needTobeFormatted runs, it clears this flag and broadcasts the
            // default-storage change with VOLUME 1.
            SystemProperties.set(SYS_SDCARD_NEWFS,"yes");
            finish();

        }
    };

    DialogInterface.OnClickListener okFormat = new android.content.DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int whichButton) {
            confirmFormatSdcard();
        }
    };

    DialogInterface.OnClickListener cancelFormat = new android.content.DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int whichButton) {
            // Both dialogs share this listener, so declining at either step simply closes the
            // activity.
            SDCardSettingActivity.this.finish();
        }
    };


    /*
     ** reward network specific handling
     */
    @Inject
    (
            method = InjectionMethod.INSERT_OR_APPEND,
            insertion = InsertionLocation.START_OF_METHOD
    )
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        RewardNetworkManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
        InjectionUtils.END_INJECTION();
        super.onActivityResult (requestCode, resultCode, data);
    }    
}
