package net.garlevel.topsrelease.SupportingFiles.SignatureCaputure.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The signature capture view: gcacace's signature pad under the name that the app's layout and
 * CaputureSignatureActivity use. Its OnSignedListener comes with it.
 */
public class SignaturePad extends com.github.gcacace.signaturepad.views.SignaturePad {

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
