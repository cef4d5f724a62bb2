package utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.alianzago.user.R;

import java.util.TimeZone;

public class Utils {

    private static Dialog customProgressDialog;

    private Utils() {
    }

    /**
     * One progress dialog for the whole app: showing a new one replaces the one on screen.
     */
    public static void showCustomProgressDialog(Context context, String message, boolean isCancelable,
                                                DialogInterface.OnCancelListener cancelListener) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        hideCustomProgressDialog();
        int padding = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white));
        content.addView(new ProgressBar(context));
        TextView messageText = new TextView(context);
        messageText.setPadding(padding, 0, 0, 0);
        messageText.setText(message);
        content.addView(messageText);

        customProgressDialog = new Dialog(context);
        customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customProgressDialog.setContentView(content);
        customProgressDialog.setCancelable(isCancelable);
        customProgressDialog.setOnCancelListener(cancelListener);
        customProgressDialog.show();
    }

    /**
     * The dialog shows the layout without a title, on a transparent window as wide as the screen.
     */
    public static void setDialogContentView(Dialog dialog, int layoutId) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void hideCustomProgressDialog() {
        if (customProgressDialog != null && customProgressDialog.isShowing()) {
            customProgressDialog.dismiss();
        }
        customProgressDialog = null;
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a message as the server sent it.
     */
    public static void showMessageToast(String message, Context context) {
        if (!TextUtils.isEmpty(message)) {
            showToast(message, context);
        }
    }

    /**
     * The server's error codes map to the strings error_code_&lt;code&gt;; a code without one shows
     * the generic error.
     */
    public static void showErrorToast(int code, Context context) {
        int id = context.getResources().getIdentifier("error_code_" + code, "string",
                context.getPackageName());
        showToast(context.getString(id == 0 ? R.string.something_went_wrong : id), context);
    }

    /**
     * For a reply that is not a 2xx with a body.
     */
    public static void showHttpErrorToast(int httpCode, Context context) {
        showToast(context.getString(R.string.msg_http_error, httpCode), context);
    }

    /**
     * The short form of an address shown in the panels: the part before its first comma.
     */
    public static String trimString(String address) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        int comma = address.indexOf(',');
        return (comma < 0 ? address : address.substring(0, comma)).trim();
    }

    public static String formatEtaTime(Context context, String minutes) {
        return context.getString(R.string.text_eta) + " : " + minutes + " "
                + context.getString(R.string.text_unit_min);
    }

    /**
     * The device's time zone id, as the backend reads it for a trip requested now.
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The trip's unit is 1 for kilometres and 0 for miles.
     */
    public static String getUnitText(Context context, int unit) {
        return context.getString(unit == 1 ? R.string.text_unit_km : R.string.text_unit_mile);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap vectorToBitmap(Context context, int drawableId) {
        return drawableToBitmap(AppCompatResources.getDrawable(context, drawableId));
    }
}
