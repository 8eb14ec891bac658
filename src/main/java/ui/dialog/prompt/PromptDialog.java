/*
 * Shows a message dialog sized from the screen size and dimension resources, with OK and cancel
 * buttons that call optional listeners before closing. The listeners return nothing, so they
 * cannot keep the dialog open: OK always dismisses it and cancel always cancels it. setOkButton
 * sets the OK text and listener and makes its area visible.
 */
package ui.dialog.prompt;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.idata.ocr_demo.R;

import app.ocr.ui.ScreenUtils;

/**
 * <h1>提示对话框</h1>
 * <b>使用方法:</b>
 * 先创建对象，设置 Listener ，
 * 再使用 setOkButton() 设置按钮，并设置事件监听回调，
 * 再  create() 创建，
 * 最后 show() 显示
 * @see ConfirmListener
 */
public class PromptDialog extends Dialog implements View.OnClickListener
{
    public ConfirmListener okListener             = null;
    /**
     * Only assignment to this field sets it; setOkButton covers okListener alone.
     */
    public ConfirmListener cancelListener         = null;
    public Button okButton                         = null;
    public Button cancelButton                     = null;

    /**
     * 提示对话框结果确认事件回调接口
     */
    public interface ConfirmListener
    {
        /**
         * 点击按钮时的回调
         */
        void  onConfirm();
    }
    public PromptDialog( Context context, String title, String message )
    {

        super(context);
        setContentView(R.layout.dialog_prompt);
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

                // Example on a 720x1280 screen with an 800px maximum width: w = 684, which is 95%
                // of 720; dW = 600 stays because it is under 684 (unless minW is larger); dH =
                // 420, raised to minH if that is larger.
                int dW = screenSize.x * 5/6;
                if ( dW > w )
                    dW = w;
                else if ( dW < minW )
                    dW = minW;

                int dH = (int) (dW * 0.7F);
                if ( dH < minH )
                    dH = minH;
                if ( dH >= screenSize.y )
                    dH = 5 * screenSize.y / 6;

                window.setLayout(dW, dH);
            }
        }

        TextView tvTitle = findViewById( R.id.dp_titleBar );
        if ( !TextUtils.isEmpty(title))
            tvTitle.setText(title);

        TextView tvMessage = findViewById( R.id.dp_message );
        if ( !TextUtils.isEmpty(message))
            tvMessage.setText(message);

        okButton = findViewById( R.id.dp_btOk );
        okButton.setOnClickListener(this);

        cancelButton = findViewById( R.id.dp_btCancle );
        cancelButton.setOnClickListener(this);
    }

    /**
     * 设置“确认”按钮的文字和事件回调
     * @param buttonText    "确认"按钮文字，null 或者空字符串 为 “确认/OK”
     * @param listener      回调对象
     */
    public void  setOkButton( String  buttonText , ConfirmListener listener )
    {
        // Null or empty text falls back to the R.string.ok resource.
        if ( TextUtils.isEmpty(buttonText) )
            okButton.setText(R.string.ok );
        else
            okButton.setText( buttonText );
        FrameLayout okZone = findViewById( R.id.dp_okBtZone );
        // The zone is optional; when the layout has none, only the text and the listener change.
        if ( okZone != null )
            okZone.setVisibility( View.VISIBLE );
        // Replaces any listener set earlier.
        okListener = listener;
    }

    @Override
    public void onClick( View v )
    {
        switch ( v.getId() )
        {
            case R.id.dp_btOk:
                if ( okListener != null )
                {
                    okListener.onConfirm();
                }
                // dismiss, unlike the cancel call below, does not fire the Dialog's
                // OnCancelListener.
                dismiss();
                break;
            case R.id.dp_btCancle:
                if ( cancelListener != null )
                {
                    cancelListener.onConfirm();
                }
                cancel();
                break;
            default:
                break;
        }
    }
}
