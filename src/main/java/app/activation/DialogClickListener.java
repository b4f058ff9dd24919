/*
 * Dialog button handler whose target and data types depend on kind. Kind 0 starts the async
 * deactivation work for a licence activity, using ActivityArg 3 and UiUpdateTask 2. Kind 1 reads
 * the dialog's text field and adds a text item to the drawing board at the anchored position. Any
 * other kind removes a saved document from the recent list, deletes its document and sidecar
 * files, and then refreshes the list.
 */
package app.activation;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.vellevo.licensing.android.LicenseActivity;
import com.vellevo.pdf.MainActivity;

import app.drawing.StorageUtil;
import app.drawing.PenSettings;
import app.drawing.SavedItem;
import app.drawing.ScrollAnchor;
import app.drawing.TextBox;
import app.drawing.TextLabel;

import java.util.ArrayList;

public final class DialogClickListener implements DialogInterface.OnClickListener{public final int kind;public final KeyEvent.Callback target;public final Object data;public DialogClickListener(KeyEvent.Callback target,Object data,int kind){this.kind=kind;this.target=target;this.data=data;}@Override public final void onClick(DialogInterface dialogInterface,int i){
    switch(kind){
    case 0:{
        LicenseActivity activity=(LicenseActivity)this.target;
        View view=(View)this.data;
        activity.runAsync(view,new ActivityArg(activity,3),new UiUpdateTask(activity,2));
        return;
    }
case 1:{
        EditText editText=(EditText)this.target;
        ScrollAnchor scrollAnchor=(ScrollAnchor)this.data;
        // text is kept untrimmed; trimming only rejects blank input, so a blank entry adds nothing.
        String text=editText.getText().toString();
        if(!text.trim().isEmpty()){
        // Page 0 adds a boxed TextBox, and any other value adds a single TextLabel.
        switch(scrollAnchor.page){
    case 0:{
        MainActivity target=scrollAnchor.activity;
        float x=scrollAnchor.scrollX;
        float y=scrollAnchor.scrollY;
        target.getClass();
        PenSettings penSettings=PenSettings.getInstance();
        float zoom=MainActivity.currentDocument().zoom;
        // Box size and font size are divided by the zoom, so they look the same on screen at any
        // zoom; for example, density 2 and zoom 2 give a 220 by 180 box from (scrollX, scrollY)
        // with size 20.
        RectF box=new RectF(x,y,(target.density*220.0f)/zoom+x,(target.density*180.0f)/zoom+y);
        target.board.addItem(new TextBox(box,text,penSettings.noteColor,(20.0f*target.density)/zoom));
        return;
    }
default:{
        MainActivity target=scrollAnchor.activity;
        float x=scrollAnchor.scrollX;
        float y=scrollAnchor.scrollY;
        target.getClass();
        PenSettings penSettings=PenSettings.getInstance();
        // The label's size comes from the text size setting scaled by density over zoom, and
        // its colour from the pen colour.
        target.board.addItem(new TextLabel(text,x,y,(target.density*penSettings.textSize)/MainActivity.currentDocument().zoom,penSettings.penColor));
}}}
return;}default:{
        MainActivity mainActivity=(MainActivity)this.target;
        SavedItem savedItem=(SavedItem)this.data;
        String key=savedItem.key;
        // Locking on StorageUtil.class makes the load, filter and save one step for any code that
        // synchronizes on the same class, so concurrent edits to the list are not lost.
        synchronized(StorageUtil.class){
        ArrayList recent=StorageUtil.loadRecentDocs(mainActivity);
        // Walking backwards lets remove(index) run without skipping the next entry, and it drops
        // every entry with this path.
        for(int index=recent.size()-1;index>=0;index--){
        if(((SavedItem)recent.get(index)).key.equals(key))recent.remove(index);}
        StorageUtil.saveRecentDocs(mainActivity,recent);
        StorageUtil.docFile(mainActivity,key).delete();
        StorageUtil.notesFile(mainActivity,key).delete();
        }
        // The refresh runs after the lock is released.
        mainActivity.refreshRecentList();
}}}}
