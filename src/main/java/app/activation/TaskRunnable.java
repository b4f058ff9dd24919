/*
 * Runs one of eight deferred actions, chosen by kind, and casts target and payload to the types
 * that kind expects. Kinds 0, 1, 3 and 4 act on an activity: they show a licence result, show a
 * save toast, import a saved PDF or open a URI. Kind 2 writes stroke text to a file. Kinds 5 and 6
 * handle update-install bookkeeping. Any other kind requests an update and posts the result back
 * to the UI thread.
 */
package app.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.Uri;

import com.vellevo.licensing.android.LicenseActivity;
import com.vellevo.pdf.MainActivity;
import com.vellevo.pdf.R;
import com.vellevo.update.android.UpdateActivity;

import app.drawing.BackgroundTask;
import app.drawing.StorageUtil;
import app.drawing.SavedItem;
import app.drawing.StrokeData;
import app.pdf.AppHelper;
import app.session.StoredSession;
import licensing.LicenseResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * kind selects the switch branch, and a target or payload of the wrong type makes its cast throw
 * ClassCastException.
 */
public final class TaskRunnable implements Runnable{public final int kind;public final Object target;public final Object payload;public TaskRunnable(Object target,Object payload,int kind){this.kind=kind;this.target=target;this.payload=payload;}@Override public final void run(){switch(kind){case 0:{
        LicenseActivity target=(LicenseActivity)this.target;
        LicenseResult payload=(LicenseResult)this.payload;
        // A null payload means no licence could be read, so a fixed message is shown in the
        // activity's language; a non-null result that is not ok shows its own Arabic or English
        // message.
        if(payload!=null&&payload.kind)target.continueToNext();else target.showError(payload!=null?(String)(target.arabic?payload.data:payload.payload):target.arabic?"مش قادر أقرا ملف الترخيص من ده.":"Can't read a licence from this.");
        break;}case 1:{
        MainActivity target=(MainActivity)this.target;
        String payload=(String)this.payload;
        target.showToast(payload!=null?target.getString(R.string.saved_to,payload):target.getString(R.string.save_failed));
        break;}case 2:{
        StrokeData strokeData=(StrokeData)this.target;
        File file=(File)this.payload;
        // An empty text list deletes the saved file rather than writing an empty one.
        try{if(strokeData.texts.isEmpty()){file.delete();}else{
        File parentFile=file.getParentFile();
        // A null parent is a bare relative path; if the directory neither exists nor can be
        // created, nothing is written.
        if(parentFile==null||parentFile.isDirectory()||parentFile.mkdirs()){
        // write to a temporary file first, then swap it in
        File tmp=new File(file.getPath()+".tmp");
        // try-with-resources closes the stream before the swap, so the temporary file is complete
        // when renamed.
        try(FileOutputStream fileOutputStream=new FileOutputStream(tmp)){AppHelper.saveNotes(strokeData,fileOutputStream);}
        // Between this delete and the rename the saved file is briefly absent, and a failed rename
        // leaves only the .tmp file.
        file.delete();
        tmp.renameTo(file);}}}catch(IOException|RuntimeException unused){/* saving is best effort */}break;}case 3:{
        MainActivity target=(MainActivity)this.target;
        SavedItem savedItem=(SavedItem)this.payload;
        target.getClass();
        target.importPdf(StorageUtil.docFile(target,savedItem.key),savedItem.key,savedItem.name);
        break;}case 4:{
        MainActivity target=(MainActivity)this.target;
        Uri uri=(Uri)this.payload;
        target.openUri(uri);
        break;}case 5:{
        Context context=(Context)this.target;
        BroadcastReceiver.PendingResult pendingResult=(BroadcastReceiver.PendingResult)this.payload;
        // finish() sits in finally so the broadcast's pending result is released even when
        // completing the update throws.
        try{AppHelper.finishPendingUpdate(context,AppHelper.getVersionCode(context));}finally{pendingResult.finish();}break;}case 6:{
        Context context=(Context)this.target;
        StoredSession release=(StoredSession)this.payload;
        // Reports the release as failed under the install_session event, keyed by this
        // install's id.
        AppHelper.getUpdateConfig(context).reportEvent(AppHelper.getInstallId(context),release.id,"failed","install_session");break;}default:{
        UpdateActivity updateActivity=(UpdateActivity)this.target;
        Context context=(Context)this.payload;
        // The request runs on whatever thread calls run(); only the handling of its result moves
        // to the UI thread, through a BackgroundTask of kind 3.
        LicenseResult result=AppHelper.getUpdateConfig(context).checkForUpdate(AppHelper.buildUpdateRequest(context));
        updateActivity.runOnUiThread(new BackgroundTask(updateActivity,result,context,3));
}}}}
