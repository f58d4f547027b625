/*
 * Builds a reusable app dialog from one inflated layout. The constructor inflates the layout and
 * looks up the title, message, six buttons, a text input and an extra button row, and the chained
 * setters change those views and return the same object. Nothing is attached to the Dialog until
 * show(), which opens it and then sets the layout as content at nearly full screen width. Because
 * the views are kept, setters called after show() still change what is displayed, and
 * getInputValue can be read inside a button handler.
 */
package com.fenbeto.callerclient.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbeto.callerclient.R;

/**
 * 公用的对话框
 *
 */
public class SimpleAlertDialog {
    /**
     * show() applies the layout to this Dialog, and the cancel settings below are passed straight
     * to it, whether before or after showing.
     */
    private final Dialog dialog;
    private final View alertView;

    private final TextView title;
    private final TextView message;

    private final Button btnLeft;
    private final Button btnRight;
    private final Button btn1;
    private final Button btn2;
    private final Button btn3;
    private final Button btn4;

    private final EditText input;

    private final LinearLayout extraButtonsLayout;

    /**
     * Screen size in pixels, read once at construction. show() uses widthPx, and heightPx only in
     * its landscape branch.
     */
    private int widthPx;
    private int heightPx;

    @SuppressWarnings("deprecation")
    public SimpleAlertDialog(Context ctx) {
        DisplayMetrics dm = ContextUtils.getScreenWidthHeightInPx(ctx);
        widthPx = dm.widthPixels;
        heightPx = dm.heightPixels;
        
        // With the flag fixed at false, dlg_alert_port is always inflated; show() repeats the same
        // fixed flag for sizing.
        boolean isScreenOrientationLandscape = false;
        // Inflated without a parent, so the root's XML width and height are not applied; show()
        // supplies them instead.
        alertView = LayoutInflater.from(ctx).inflate(
                isScreenOrientationLandscape ? R.layout.dlg_alert : R.layout.dlg_alert_port, null);
        

        dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable by default; setCancelable can change this at any time.
        dialog.setCancelable(true);

        title = (TextView) alertView.findViewById(R.id.title);
        message = (TextView) alertView.findViewById(R.id.message);

        btnLeft = (Button) alertView.findViewById(R.id.btnLeft);
        btnRight = (Button) alertView.findViewById(R.id.btnRight);
        
        btn1 = (Button) alertView.findViewById(R.id.btn1);
        btn2 = (Button) alertView.findViewById(R.id.btn2);
        btn3 = (Button) alertView.findViewById(R.id.btn3);
        btn4 = (Button) alertView.findViewById(R.id.btn4);
        
        input = (EditText)alertView.findViewById(R.id.input);

        // l2 is the row that setButton4 makes visible; the other setters leave its visibility as
        // the layout defines it.
        extraButtonsLayout = (LinearLayout)alertView.findViewById(R.id.l2);
        
    }

    /**
     * StringUtils.isEmpty treats null and "" as empty and hides the view so it takes no space; a
     * blank string such as " " is still shown.
     */
    public SimpleAlertDialog setTitle(String text) {
        if (org.apache.commons.lang.StringUtils.isEmpty(text)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(text);
        }

        return this;
    }

    public SimpleAlertDialog setMessage(String text) {
        if (org.apache.commons.lang.StringUtils.isEmpty(text)) {
            message.setVisibility(View.GONE);
        } else {
            message.setVisibility(View.VISIBLE);
            message.setText(text);
        }

        return this;
    }

    /**
     * Passing dismissWhenClicked as false keeps the dialog open after the click, so the handler
     * can read getInputValue and call dismiss itself.
     */
    public SimpleAlertDialog setButtonLeft(String text, boolean dismissWhenClicked, final OnClickListener onClickListener) {
        
        setButton(btnLeft, text, dismissWhenClicked, onClickListener);

        return this;
    }

    public SimpleAlertDialog setButtonRight(String text, boolean dismissWhenClicked, final OnClickListener onClickListener) {

        setButton(btnRight, text, dismissWhenClicked, onClickListener);

        return this;
    }

    public SimpleAlertDialog setButton1(String text, boolean dismissWhenClicked, final OnClickListener onClickListener) {

        setButton(btn1, text, dismissWhenClicked, onClickListener);
        
        return this;
    }

    public SimpleAlertDialog setButton2(String text, boolean dismissWhenClicked, final OnClickListener onClickListener) {

        setButton(btn2, text, dismissWhenClicked, onClickListener);
        
        return this;
    }

    public SimpleAlertDialog setButton3(String text, boolean dismissWhenClicked, final OnClickListener onClickListener) {

        setButton(btn3, text, dismissWhenClicked, onClickListener);
        
        return this;
    }


    /**
     * Besides the button, this makes extraButtonsLayout visible, which only the two setButton4
     * overloads do.
     */
    public SimpleAlertDialog setButton4(String text, boolean dismissWhenClicked, final OnClickListener onClickListener) {
        
        setButton(btn4, text, dismissWhenClicked, onClickListener);

        extraButtonsLayout.setVisibility(View.VISIBLE);
        
        return this;
    }


    /**
     * Shorthand for the dismissing form: the dialog closes after onClickListener runs, or at once
     * when it is null.
     */
    public SimpleAlertDialog setButtonLeft(String text, final OnClickListener onClickListener) {

        setButton(btnLeft, text, true, onClickListener);

        return this;
    }

    public SimpleAlertDialog setButtonRight(String text, final OnClickListener onClickListener) {

        setButton(btnRight, text, true, onClickListener);

        return this;
    }

    public SimpleAlertDialog setButton1(String text, final OnClickListener onClickListener) {

        setButton(btn1, text, true, onClickListener);

        return this;
    }

    public SimpleAlertDialog setButton2(String text, final OnClickListener onClickListener) {

        setButton(btn2, text, true, onClickListener);

        return this;
    }

    public SimpleAlertDialog setButton3(String text, final OnClickListener onClickListener) {

        setButton(btn3, text, true, onClickListener);

        return this;
    }


    public SimpleAlertDialog setButton4(String text, final OnClickListener onClickListener) {

        setButton(btn4, text, true, onClickListener);

        extraButtonsLayout.setVisibility(View.VISIBLE);

        return this;
    }

    /**
     * Always sets the text and shows the button. In dismissing mode the listener is wrapped so the
     * caller's handler runs first and dismiss() follows. In non-dismissing mode a null listener
     * changes nothing, so any listener set earlier on that button stays in place.
     */
    private SimpleAlertDialog setButton(Button btn, String text, boolean dismissWhenClicked, final OnClickListener onClickListener) {
        btn.setText(text);
        btn.setVisibility(View.VISIBLE);
        if (!dismissWhenClicked) {
            if (onClickListener != null) {
                btn.setOnClickListener(onClickListener);
            }
        } else {
            btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                    
                    dismiss();
                }
            });
        }

        return this;
    }


    public SimpleAlertDialog setOnCancelListener(OnCancelListener onCancelListener) {
        dialog.setOnCancelListener(onCancelListener);
        
        return this;
    }

    public SimpleAlertDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /**
     * The setters and getInputValue work on the input whether or not it is shown.
     */
    public SimpleAlertDialog showInput() {
        input.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Returns the field's current text, even when the field is hidden.
     */
    public String getInputValue() {
        return input.getEditableText().toString();
    }
    
    
    public SimpleAlertDialog setInputValue(String string) {
        input.setText(string);

        return this;
    }

    /**
     * The content view is set after dialog.show(). On a 1080-pixel-wide screen the layout is 1050
     * pixels wide, with its height wrapping the content. The transparent window background leaves
     * only the layout's own background visible, centered on screen.
     */
    public void show() {
        dialog.show();

        Window window = dialog.getWindow();

        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        boolean isScreenOrientationLandscape = false;
        dialog.setContentView(alertView, new LayoutParams(
                isScreenOrientationLandscape ? (heightPx - 100) : (widthPx - 30), LayoutParams.WRAP_CONTENT));
      
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
