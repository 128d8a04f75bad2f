package standin;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone's part for toasts: at the app's target SDK 29 Android gives a text toast a view whose
 * android.R.id.message TextView the app may colour; Robolectric's toast has none. Shown toasts are
 * printed.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        return toast;
    }

    @Override
    @Implementation
    protected void show() {
        super.show();
        System.out.println("toast: " + getTextOfLatestToast());
    }
}
