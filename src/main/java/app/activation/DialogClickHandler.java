/*
 * Serves several dialog buttons from one listener, where kind picks the action and the button
 * index is ignored. The actions are opening the licence status screen, closing the editor after
 * saving and closing its documents, contacting customer service through WhatsApp with a clipboard
 * fallback, and appending a blank page.
 */
package app.activation;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.vellevo.licensing.android.LicenseActivity;
import com.vellevo.pdf.MainActivity;
import com.vellevo.pdf.R;

import app.drawing.EmptyShape;
import app.drawing.BoardState;
import app.drawing.PageSlot;
import app.drawing.PdfDocumentHandle;
import app.drawing.PenSettings;
import licensing.LicenseManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;

/**
 * Dialog click handler; {@link #kind} selects the action.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
  public final int kind;
  public final MainActivity activity;

  public DialogClickHandler(MainActivity activity, int kind) {
      this.kind = kind; this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface d, int w) {
    switch (kind) {
    case 0: { // licence details
        MainActivity a = activity;
        a.startActivity(new Intent(a, LicenseActivity.class).putExtra("com.vellevo.licensing.STATUS", true)); return;
    }
    case 1: { // close: save, release every open document, finish
        MainActivity a = activity;
        // Notes are saved before documentKey is cleared and the documents are closed.
        a.saveNotes(); a.documentKey = null;
        PenSettings model = PenSettings.instance;
        if (model != null) {
          // The set gathers each document once even when page slots in several layers share it,
          // so each one is closed a single time.
          HashSet<PdfDocumentHandle> owned = new HashSet<>();
          for (BoardState layer : model.layers)
            for (PageSlot slot : layer.pages) owned.add(slot.document);
          for (PdfDocumentHandle doc : owned) doc.close();
        }
        // The shared PenSettings instance is dropped before the activity finishes.
        PenSettings.instance = null; a.finish(); return;
    }
    case 2: { // customer service on WhatsApp; falls back to copying the number
        MainActivity a = activity;
        String msg = a.getString(R.string.whatsapp_support_msg, a.getString(R.string.app_name));
        String enc = "";
        // URLEncoder uses form encoding, where spaces become "+"; replacing them with %20 gives
        // spaces that the link's query reads correctly. If encoding fails, enc stays empty and the
        // message is sent without text.
        try { enc = URLEncoder.encode(msg, "UTF-8").replace("+", "%20"); }
        catch (UnsupportedEncodingException ignored) {}
        Uri[] tries = { Uri.parse("whatsapp://send?phone=201000000000&text=" + enc),
            Uri.parse("https://wa.me/201000000000?text=" + enc) };
        // The app scheme is tried first and then the web link; the first one that opens returns at
        // once.
        for (Uri uri : tries) {
          try { a.startActivity(new Intent(Intent.ACTION_VIEW, uri)); return; }
          catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        // With neither link opened, the number and message go to the clipboard and a toast shows
        // the number.
        ClipboardManager cb =
            (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cb != null) cb.setPrimaryClip(ClipData.newPlainText(
            "Vantor customer service", "+20 100 000 0000\n" + msg));
        Toast.makeText(a, a.getString(R.string.whatsapp_missing, "+20 100 000 0000"),
            Toast.LENGTH_LONG).show();
        return;
    }
    case 3: {
        MainActivity a = activity;
        LicenseManager lm = LicenseGate.license;
        a.startActivity(new Intent(a, LicenseActivity.class).putExtra("com.vellevo.licensing.STATUS", true)); return;
    }
    // Nothing is added unless indexAfterLastClear is below the element count; after adding a page,
    // the board syncs its pages, redraws, and then the page controls are updated.
    default: { // adds a blank page and refreshes the board
        MainActivity a = activity;
        BoardState current = MainActivity.currentDocument();
        if (current.indexAfterLastClear() < current.elements.size()) {
          current.addElement(new EmptyShape());
          a.board.refresh(); a.updatePageControls();
        }
        return;
    }
    }
  }
}
