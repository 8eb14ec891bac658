/*
 * Shows a text-input dialog whose size is derived from the screen size and dimension resources,
 * and routes its button clicks to optional listeners. The OK and cancel listeners get the field
 * and its current text, and either one can keep the dialog open by returning false. The third
 * button cancels without asking any listener.
 */
package ui.dialog.input;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.idata.ocr_demo.R;

import app.ocr.ui.ScreenUtils;

/**
 * <h1>输入对话框</h1>
 */
public class InputDialog extends Dialog implements View.OnClickListener

{

    public EditText inputField                     = null;
    public InputListener okListener               = null;
    public InputListener cancelListener           = null;
    public Button okButton                         = null;
    public Button cancelButton                     = null;
    public Object tag                               = null;

    /**
     * 输入对话框需要确认的回调接口
     */
    public interface InputListener
    {
        /**
         * Return true to let the dialog close, or false to keep it open with the typed text
         * intact.
         */
        public boolean  onInput( InputDialog inputDialog, EditText editText, String text );
    }
    public InputDialog( Context context, String title, String input, String hint )
    {
        super(context);
        // Pans the window so the focused field stays visible above the soft keyboard instead of
        // resizing the layout.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
        setContentView(R.layout.dialog_input);
        Window window = getWindow();
        if ( window != null )
        {
            Context c = getContext();
            if ( c != null )
            {
                Point screenSize = ScreenUtils.getScreenSize();
                Resources res = c.getResources();

                int w = res.getDimensionPixelSize( R.dimen.input_dialog_max_width );
                int maxW = (int) (screenSize.x * 0.95);
                if ( w > maxW )
                    w = maxW;

                int minW = res.getDimensionPixelSize( R.dimen.input_dialog_min_width );
                int minH = res.getDimensionPixelSize( R.dimen.dialog_min_height );

                // Example on a 1080-wide screen with an 800px maximum width: w stays 800 because
                // it is under 1026, dW = 900 is cut to 800, and dH = 560 unless the minimum height
                // is larger.
                int dW = screenSize.x * 5/6;
                if ( dW > w )
                    dW = w;
                else if ( dW < minW )
                    dW = minW;

                int dH = (int) (dW * 0.7F);
                if ( dH < minH )
                    dH = minH;
                // A height that reaches the screen height is cut to five sixths of it, even when
                // that is below minH.
                if ( dH >= screenSize.y )
                    dH = 5 * screenSize.y / 6;

                window.setLayout(dW, dH);
            }
        }
        TextView tvTitle = findViewById( R.id.di_titleBar );
        if ( !TextUtils.isEmpty(title) )
            tvTitle.setText(title);

        inputField = findViewById( R.id.di_editText );
        inputField.requestFocus();
        if ( !TextUtils.isEmpty(input) )
            inputField.setText( input );
        if ( !TextUtils.isEmpty(hint) )
            inputField.setHint( hint );

        okButton = findViewById( R.id.di_btOk );
        okButton.setOnClickListener(this);

        cancelButton = findViewById( R.id.di_btCancle );
        cancelButton.setOnClickListener(this);

        Button otherButton = findViewById( R.id.di_btOther );
        otherButton.setOnClickListener(this);
    }

    @Override
    public void onClick( View v )
    {
        switch ( v.getId() )
        {
            case R.id.di_btOk:
                // The text is read at the time of the click; with no listener set, the dialog
                // simply closes.
                if ( okListener != null && !okListener.onInput(this, inputField, inputField.getText().toString() ))
                {
                    return;
                }
                dismiss();
                break;

            case R.id.di_btCancle:
                if ( cancelListener != null && !cancelListener.onInput(this, inputField, inputField.getText().toString()))
                {
                    return;
                }
                // cancel, unlike dismiss, also fires any OnCancelListener registered on the Dialog
                // before closing it.
                cancel();
                break;

            case R.id.di_btOther:
                // Cancels without consulting cancelListener, then falls through to the empty
                // default case.
                cancel();
            default:
                break;
        }
    }
}
