/*
 * Shows a progress dialog that the user cannot close, with a width taken from a dimension resource
 * and limited by the screen, and exposes messageView so callers can change its text.
 */
package ui.dialog.waiting;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.idata.ocr_demo.R;

import app.ocr.ui.ScreenUtils;

public class WaitingDialog extends Dialog
{
    public  TextView messageView = null;
    public WaitingDialog(Context context )
    {
        super(context);
        setContentView(R.layout.dialog_waiting);

        messageView = findViewById( R.id.dw_msgView );
        Window window = getWindow();
        if ( window != null )
        {
            Context c = getContext();
            if ( c != null )
            {
                Point screenSize = ScreenUtils.getScreenSize();
                Resources res = c.getResources();
                int w = res.getDimensionPixelSize( R.dimen.input_dialog_max_width );
                // Example: a 720px screen with an 800px maximum gives 710; a wider screen keeps
                // 800.
                w = ( screenSize.x <= w ) ? ( screenSize.x - 10 ) : w;
                window.setLayout( w, WindowManager.LayoutParams.WRAP_CONTENT );
            }
        }

        // The back key and touches outside are both ignored, so the code that shows the dialog
        // must also dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
