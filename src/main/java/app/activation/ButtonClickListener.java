/*
 * Click handler for the licence screens, with its behaviour fixed by kind at construction. Kinds 0
 * and 1 open a file picker for any file or for an image, and kind 2 redraws the activation screen
 * from the offline check. Kinds 3, 4, 5 and 8 pass the clicked view, an ActivityArg and a
 * UiUpdateTask to runAsync. Kind 6 builds an offline activation request, shows it as text and a QR
 * code, and adds buttons that are new listeners of kinds 0, 1 and 2. Kind 7 opens a messaging
 * link, kind 9 asks before deactivating, and any other kind finishes the activity.
 */
package app.activation;

import app.calc.JsonCodec;
import app.calc.LicenseStorage;
import app.bits.BitmapCanvas;
import app.drawing.StorageUtil;
import app.pdf.AppHelper;
import licensing.Base64Codec;
import licensing.LicenseManager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellevo.licensing.android.LicenseActivity;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;

public final class ButtonClickListener implements View.OnClickListener{public final int kind;public final LicenseActivity activity;public ButtonClickListener(LicenseActivity activity,int kind){this.kind=kind;this.activity=activity;}@Override public final void onClick(View view){
    switch(kind){
    case 0:{
    LicenseActivity activity=this.activity;
    activity.openFilePicker("*/*",41);break;}
    case 1:{
    LicenseActivity activity=this.activity;
    activity.openFilePicker("image/*",42);break;}
    case 2:{
    LicenseActivity activity=this.activity;
    activity.showActivationScreen(activity.licenseManager.checkOffline());break;}
    case 3:{
    LicenseActivity activity=this.activity;
    // ActivityArg and UiUpdateTask carry the kind numbers that runAsync's work and its result step
    // act on; here they are 0 and 0, and the later cases use 4, 2 and 1 with 0, 0 and 1.
    activity.runAsync(view,new ActivityArg(activity,0),new UiUpdateTask(activity,0));break;}
    case 4:{
    LicenseActivity activity=this.activity;
    activity.runAsync(view,new ActivityArg(activity,4),new UiUpdateTask(activity,0));break;}
    case 5:{
    LicenseActivity activity=this.activity;
    activity.runAsync(view,new ActivityArg(activity,2),new UiUpdateTask(activity,0));break;}
    case 6:{
    LicenseActivity activity=this.activity;
    LicenseManager licenseManager=activity.licenseManager;
    EditText editText=activity.codeInput;
    // A missing input field counts as an empty code.
    String string=editText==null?"":editText.getText().toString();
    LicenseStorage licenseStorage=licenseManager.store;
    // A null result marks the code invalid; that skips nonce handling entirely and leads to the
    // invalid_code message below.
    String code=AppHelper.normalizeAlnum(string);
    String nonce=null;
    if(code==null){code=null;}else{
    // reuse the nonce already issued for the same code
    if(code.equals(licenseStorage.getValue("vellevo.license.nonceCode")))nonce=licenseStorage.getValue("vellevo.license.nonce");
    
    
    // A fresh 18-byte random nonce is made when no nonce was stored or it belonged to a different
    // code; nonce and code are stored together, so entering the same code again reuses it.
    if(nonce==null){
    byte[] bArr=new byte[18];
    new SecureRandom().nextBytes(bArr);
    nonce=Base64Codec.encode(bArr);
    licenseStorage.putValue("vellevo.license.nonce",nonce);
    licenseStorage.putValue("vellevo.license.nonceCode",code);}
    
    
    // LinkedHashMap keeps the keys c, p, f, n, v, x in insertion order for the JSON encoder.
    LinkedHashMap linkedHashMap=new LinkedHashMap();
    linkedHashMap.put("c",code);
    linkedHashMap.put("p",licenseManager.publicKey);
    linkedHashMap.put("f",licenseManager.deviceFingerprint.loadFonts());
    linkedHashMap.put("n",nonce);
    linkedHashMap.put("v",licenseManager.appVersion);
    linkedHashMap.put("x",Arrays.asList(LicenseManager.FEATURES));
    // code is overwritten with the request string, the prefix AXR1. plus Base64 of the JSON bytes
    // in Base64Codec.charset, and from here on it is what the QR encodes.
    code="AXR1."+Base64Codec.encode(JsonCodec.toJson(linkedHashMap).getBytes(Base64Codec.CHARSET));}
    // Only an invalid code reaches this branch, since a valid code was just replaced by a non-null
    // request string.
    if(code==null){
    activity.statusView.setText(LicenseManager.message("invalid_code",activity.arabic));
    activity.statusView.setVisibility(View.VISIBLE);
    if(editText!=null)editText.requestFocus();}else{
    // The screen content is rebuilt with a header, instructions, an optional QR image, a hidden
    // status line and three buttons.
    activity.buildContentView();
    activity.addHeader(activity.arabic?"تفعيل بدون إنترنت":"Offline activation");
    activity.addText(activity.arabic?"١. صوّر الكود ده بموبايل فيه إنترنت، وافتح صفحة التفعيل على موقع NORVA، والصق النص اللي هيطلع.\n٢. الموقع هيديك ملف ترخيص (.axl) وQR.\n٣. حط الملف على فلاشة واختار \"استيراد ملف الترخيص\"، أو صوّر الـ QR واختار \"استيراد صورة\".":"1. Scan this code with a phone that has internet, open the NORVA activation page and paste the text.\n2. The site gives you a licence file (.axl) and a QR code.\n3. Put the file on a USB stick and choose \"Import licence file\", or photograph the QR and choose \"Import picture\".",15.0f,-10785925,8);
    // The QR side is the smaller of 80% of the screen width in pixels and activity.dp(380.0f); a
    // 1080-pixel-wide screen gives 864 unless the second value is lower.
    int min=(int)Math.min(activity.getResources().getDisplayMetrics().widthPixels*0.8d,activity.dp(380.0f));
    // Uses medium error correction and a two-module margin; each matrix cell becomes one pixel in
    // row-major order, opaque black (-16777216, 0xFF000000) when set and white (-1) otherwise. Any
    // encoding failure just leaves the image out.
    Bitmap bitmap=null;try{EnumMap hints=new EnumMap(EncodeHintType.class);hints.put(EncodeHintType.ERROR_CORRECTION,ErrorCorrectionLevel.M);hints.put(EncodeHintType.MARGIN,2);BitmapCanvas matrix=StorageUtil.encode(code,min,min,hints);int width=matrix.width;int height=matrix.height;int[] pixels=new int[width*height];for(int y=0;y<height;y++){for(int x=0;x<width;x++){pixels[(y*width)+x]=matrix.get(x,y)?-16777216:-1;}}bitmap=Bitmap.createBitmap(pixels,width,height,Bitmap.Config.RGB_565);}catch(Exception unused){/* optional image */}if(bitmap!=null){ImageView imageView=new ImageView(activity);imageView.setImageBitmap(bitmap);activity.contentLayout.addView(imageView,new LinearLayout.LayoutParams(min,min));}
    // The status line is recreated and hidden until a message needs it.
    activity.statusView=activity.addText("",14.0f,-1754827,6);activity.statusView.setVisibility(View.GONE);
    // These three buttons reuse kinds 0, 1 and 2 of this class: the two pickers and a return to
    // the activation screen.
    activity.addButton(activity.arabic?"استيراد ملف الترخيص (.axl)":"Import licence file (.axl)",-16732433,new ButtonClickListener(activity,0));
    activity.addButton(activity.arabic?"استيراد صورة QR الترخيص":"Import licence QR picture",-1446157,new ButtonClickListener(activity,1));
    activity.addButton(activity.arabic?"رجوع":"Back",-1446157,new ButtonClickListener(activity,2));
}break;}
    case 7:{
    LicenseActivity activity=this.activity;
    // The message names the app's label followed by LicenseGate.productName in parentheses.
    String greeting=activity.arabic?"مرحبًا NORVA، عايز كود تفعيل ":"Hello NORVA, I would like an activation code for ";String appLabel=String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
    StringBuilder sb=new StringBuilder();
    sb.append(greeting);
    sb.append(appLabel);
    sb.append(" (");
    sb.append(LicenseGate.productName);
    sb.append(")");
    String message=sb.toString();
    // The app deep link is tried first and the web link second, both carrying the same URI-encoded
    // text.
    String[] links={"whatsapp://send?phone=200000000000&text="+Uri.encode(message),"https://wa.me/200000000000?text="+Uri.encode(message)};
    for(int i=0;i<2;i++){
    // The return skips the error below as soon as one link starts an activity;
    // ActivityNotFoundException moves on to the next link.
    try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(links[i])));return;}
    catch(ActivityNotFoundException unused2){}
    }
    // Reached only when no activity accepted either link.
    activity.showError((activity.arabic?"واتساب مش موجود على الجهاز ده. كلّمنا على ":"WhatsApp isn't on this device. Contact us at ").concat("+20 000 000 0000"));break;}
    case 8:{
    LicenseActivity activity=this.activity;
    activity.runAsync(view,new ActivityArg(activity,1),new UiUpdateTask(activity,1));break;}
    case 9:{
    LicenseActivity activity=this.activity;
    // Only the positive button proceeds, through DialogClickListener kind 0; Back has a null
    // listener, so it only closes the dialog.
    new AlertDialog.Builder(activity).setMessage(activity.arabic?"الترخيص هيتشال من الجهاز ده عشان تقدر تفعّله على جهاز تاني. مسموح بعدد محدود من النقل في السنة. تكمّل؟":"The licence will be removed from this device so you can activate it on another one. Moves are limited per year. Continue?").setPositiveButton(activity.arabic?"إلغاء التفعيل":"Deactivate",new DialogClickListener(activity,view,0)).setNegativeButton(activity.arabic?"رجوع":"Back",null).show();break;}
default:{
    // Any kind outside 0 to 9 closes the licence activity.
    activity.finish();
}}}}
