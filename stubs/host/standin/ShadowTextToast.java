package standin;

import android.content.Context;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone's part for toasts: below target SDK 30 Android gives a text toast a view whose
 * android.R.id.message TextView the app may colour; from 30 on, as in Robolectric, it has none.
 * Shown toasts are printed.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
            return toast;
        }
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
