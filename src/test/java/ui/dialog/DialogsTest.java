/*
 * Robolectric tests for the input, prompt and waiting dialogs, driven through their public fields
 * and buttons over a live activity. Listeners append tags to one list, which is compared at the
 * end, so the test checks both which callbacks ran and their order. Cancel callbacks come through
 * the main looper, which is idled before they are checked.
 */
package ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.idata.ocr_demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ui.dialog.input.InputDialog;
import ui.dialog.prompt.PromptDialog;
import ui.dialog.waiting.WaitingDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own activity and an empty
     * calls list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    @Test
    public void inputDialogKeepsItselfOpenOnlyWhenTheListenerSaysSo() {
        InputDialog dialog = new InputDialog(activity, "Name", "Ann", "Your name");
        dialog.setOnCancelListener(d -> calls.add("cancelled"));
        dialog.show();
        assertEquals("Name", ((TextView) dialog.findViewById(R.id.di_titleBar)).getText().toString());
        assertEquals("Ann", dialog.inputField.getText().toString());
        assertEquals("Your name", dialog.inputField.getHint().toString());
        // 320 px wide screen: 5/6 of it, 266, within 240..480; the height is 70% of that.
        assertEquals(266, dialog.getWindow().getAttributes().width);
        // 266 × 0.7 gives 186.2, held as 186.
        assertEquals(186, dialog.getWindow().getAttributes().height);

        // ArrayList.add returns true, so this records the text and then returns false, which must
        // leave the dialog showing.
        dialog.okListener = (d, editText, text) -> calls.add("ok " + text) && false;
        dialog.okButton.performClick();
        assertTrue(dialog.isShowing());
        // This listener records nothing, so only one "ok Ann" is expected, and closing here must
        // not count as a cancel.
        dialog.okListener = (d, editText, text) -> true;
        dialog.okButton.performClick();
        assertFalse(dialog.isShowing());

        // show() clears Android's cancelled flag, so a second cancel fires the listener again.
        dialog.show();
        dialog.cancelButton.performClick();
        // Cancel listeners arrive as a message on the main looper, and idle() delivers it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        dialog.show();
        // This button also cancels the dialog, which adds the second "cancelled".
        dialog.findViewById(R.id.di_btOther).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("ok Ann", "cancelled", "cancelled"), calls);
    }

    @Test
    public void promptDialogCallsItsListenersThenCloses() {
        PromptDialog dialog = new PromptDialog(activity, "Delete", "Delete the picture?");
        dialog.setOnCancelListener(d -> calls.add("cancelled"));
        // An empty label must leave the button reading OK.
        dialog.setOkButton("", () -> calls.add("ok"));
        dialog.cancelListener = () -> calls.add("cancel");
        dialog.show();
        assertEquals("Delete", ((TextView) dialog.findViewById(R.id.dp_titleBar)).getText().toString());
        assertEquals("Delete the picture?", ((TextView) dialog.findViewById(R.id.dp_message)).getText().toString());
        assertEquals("OK", dialog.okButton.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dp_okBtZone).getVisibility());

        dialog.okButton.performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.cancelButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // cancelListener runs before the dialog's OnCancelListener, and the OK click adds no
        // "cancelled".
        assertEquals(List.of("ok", "cancel", "cancelled"), calls);
    }

    @Test
    public void waitingDialogShowsItsMessageAndNeitherBackNorAnOutsideTouchClosesIt() {
        WaitingDialog dialog = new WaitingDialog(activity);
        dialog.messageView.setText("Please wait");
        dialog.show();
        // A Dialog cancels on back only when it is cancelable, so staying open shows this one is
        // not.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertEquals("Please wait", ((TextView) dialog.findViewById(R.id.dw_msgView)).getText().toString());
    }
}
