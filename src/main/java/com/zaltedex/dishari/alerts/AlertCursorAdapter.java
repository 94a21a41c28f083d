/*
 * Binds each row of a cursor over stored alerts to a list item, showing the title, the message
 * with its HTML tags stripped, and an image loaded with Glide when the link names an image file.
 * Each bind sets three click handlers on the row. Delete asks for confirmation in a dialog and
 * then removes the row from the alerts table in MyPersonalData's external database. Share sends
 * the title and message through the system chooser, and tapping the row opens AlertActivity with
 * the alert's fields. The MyPersonalData object built in the constructor is shared by every bind
 * and handler.
 */
package com.zaltedex.dishari.alerts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;

public class AlertCursorAdapter extends ResourceCursorAdapter {

    Context context;
    MyPersonalData personalData;

    /**
     * bindView reads the cursor's _id, title, message and link columns by name, so the cursor
     * passed here must expose all four.
     */
    public AlertCursorAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
        this.context = context;

        personalData = new MyPersonalData(context);
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String st_title = cursor.getString(cursor.getColumnIndex("title"));
        String st_message = cursor.getString(cursor.getColumnIndex("message"));
        // A null link becomes the empty string, so isImageFile, Glide and the open intent get a
        // non-null value. The column is read twice to test it and then use it.
        String st_link = cursor.getString(cursor.getColumnIndex("link"))!=null?cursor.getString(cursor.getColumnIndex("link")):"";
        // The values are captured from the cursor's current row. setOnClickListener replaces the
        // listeners of a recycled view, so its handlers always act on the row it now shows.
        final int alert_id = cursor.getInt(cursor.getColumnIndex("_id"));
        TextView tv_title = view.findViewById(R.id.title);
        TextView tv_msg = view.findViewById(R.id.message);
        // String.valueOf turns a null message into the text "null" before the tags are stripped.
        tv_msg.setText(personalData.stripHtmlTags(String.valueOf(st_message)));
        ImageView iv_alerts_image = view.findViewById(R.id.iv_alerts_image);
        tv_title.setText(st_title);

        // Views are recycled, so both branches set visibility. Without the hide, a row with no
        // image would keep showing the image view that an earlier image row made visible.
        if (!personalData.isImageFile(st_link)) {
            iv_alerts_image.setVisibility(View.GONE);
        } else {
            // The white logo is shown while the image loads.
            Glide.with(context)
                    .load(st_link)
                    .placeholder(context.getResources().getDrawable(R.drawable.logo_white))
                    .into(iv_alerts_image);
            iv_alerts_image.setVisibility(View.VISIBLE);
        }

        Button btnDelete = view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(v -> AlertCursorAdapter.this.deleteEntry(alert_id, v));

        Button btnShare = view.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(v -> AlertCursorAdapter.this.shareEntry(st_title, st_message, context, v));

        LinearLayout linearLayout = view.findViewById(R.id.al_list_parent_layout);
        linearLayout.setOnClickListener(v -> AlertCursorAdapter.this.openAlert(context, st_title, st_message, st_link, v));
    }

    private void deleteEntry(final int alert_id, View view) {
        showDeleteDialog(alert_id);
    }

    private void shareEntry(CharSequence st_title, CharSequence st_message, Context ct, View view) {
        shareText(st_title.toString(), st_message.toString(), ct);
    }

    /**
     * Only the title goes through htmlToText. The message and link are passed as stored, and type
     * "notnew" is sent with them.
     */
    private void openAlert(Context ct, CharSequence st_title, CharSequence st_message, CharSequence st_link, View view) {
        Intent intent = new Intent(ct, AlertActivity.class);
        intent.putExtra("title", personalData.htmlToText(st_title.toString()));
        intent.putExtra("message", st_message);
        intent.putExtra("link", st_link);
        intent.putExtra("type", "notnew");
        ct.startActivity(intent);
    }

    /**
     * Runs from the dialog's Delete button. delete returns the number of rows removed, so a value
     * above zero means the alert existed, and AlertListActivity is started again to show the list
     * without it. On zero an error toast appears and the dialog just closes.
     */
    private void deleteAlert(final int alert_id, DialogInterface dialogInterface, int i) {
        SQLiteDatabase db = personalData.getExternalDb();
        int result = db.delete("alerts", "_id=" + alert_id, null);
        if (result > 0) {
            Toast.makeText(context, "DELETED", Toast.LENGTH_SHORT).show();
            dialogInterface.cancel();
            Intent intent = new Intent(context, AlertListActivity.class);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "ERROR", Toast.LENGTH_SHORT).show();
            dialogInterface.cancel();
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * The shared text is the title, the message, and a line naming this app's store page built
     * from the package name. The subject comes from the alerts string resource.
     */
    public void shareText(String title, String content, Context context){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.alerts));
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + content +"\n From - \n https://play.google.com/store/apps/details?id="+context.getPackageName());
        context.startActivity(Intent.createChooser(intent, "How do you want to share?"));
    }

    /**
     * setCancelable(false) keeps the dialog open on a back press or an outside tap. It closes only
     * through Delete or Cancel, and both call cancel.
     */
    public void showDeleteDialog(final int alert_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage("Are you sure you want to delete this entry?");
        builder.setPositiveButton("Delete", (dialogInterface, i) -> AlertCursorAdapter.this.deleteAlert(alert_id, dialogInterface, i))
                .setNegativeButton("Cancel ", (dialogInterface, i) -> AlertCursorAdapter.dismissDialog(dialogInterface, i));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
