/*
 * Binds each answered question to a review row. Each text column is Base64-decoded to UTF-8 and
 * rendered as HTML. The row background shows whether the stored answer matched, was skipped or was
 * wrong; the correct option is styled green with a tick and a wrong choice red. An optional image
 * is loaded with Glide, and a report button opens an email chooser prefilled with the question's
 * identifiers. Every position gets its own view type, so a row's view is only reused for that same
 * position.
 */
package com.zaltedex.dishari.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;

import java.nio.charset.StandardCharsets;

public class QuestionsAdapter extends ResourceCursorAdapter {

    public QuestionsAdapter(Context context, int layout, Cursor c, int flag) {
        super(context, layout, c, flag);
    }

    /**
     * Uses the flagged overload from API 24 (N) on, with FROM_HTML_MODE_LEGACY, and the
     * single-argument form on older releases.
     */
    public static Spanned htmlToSpanned(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            return Html.fromHtml(html);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Cursor positions start at 0, so the first question is numbered 1.
        int count = cursor.getPosition() + 1;
        TextView question = view.findViewById(R.id.question);
        TextView opta = view.findViewById(R.id.opta);
        TextView optb = view.findViewById(R.id.optb);
        TextView optc = view.findViewById(R.id.optc);
        TextView optd = view.findViewById(R.id.optd);
        TextView answer = view.findViewById(R.id.answer);
        TextView explanation = view.findViewById(R.id.explanation);
        ImageView imageView = view.findViewById(R.id.quImage);
        Button reportbtn = view.findViewById(R.id.reportbtn);
        final String quid = cursor.getString(cursor.getColumnIndex("_id"));

        String qu = cursor.getString(cursor.getColumnIndex("question"));
        String oa = cursor.getString(cursor.getColumnIndex("opta"));
        String ob = cursor.getString(cursor.getColumnIndex("optb"));
        String oc = cursor.getString(cursor.getColumnIndex("optc"));
        String od = cursor.getString(cursor.getColumnIndex("optd"));
        String ans = cursor.getString(cursor.getColumnIndex("ans"));
        final String quizid = cursor.getString(cursor.getColumnIndex("catid"));
        String yourans = cursor.getString(cursor.getColumnIndex("yourans"));
        String expl = cursor.getString(cursor.getColumnIndex("explanation"));

        // Every text column is Base64 with DEFAULT flags; the bytes are then read as UTF-8 below.
        byte[] data1 = Base64.decode(qu, Base64.DEFAULT);
        byte[] data2 = Base64.decode(oa, Base64.DEFAULT);
        byte[] data3 = Base64.decode(ob, Base64.DEFAULT);
        byte[] data4 = Base64.decode(oc, Base64.DEFAULT);
        byte[] data5 = Base64.decode(od, Base64.DEFAULT);
        byte[] data6 = Base64.decode(expl, Base64.DEFAULT);
        byte[] data7 = Base64.decode(ans, Base64.DEFAULT);

        String final_ques = new String(data1, StandardCharsets.UTF_8);
        String final_option_a = new String(data2, StandardCharsets.UTF_8);
        String final_option_b = new String(data3, StandardCharsets.UTF_8);
        String final_option_c = new String(data4, StandardCharsets.UTF_8);
        String final_option_d = new String(data5, StandardCharsets.UTF_8);
        String final_explanation = new String(data6, StandardCharsets.UTF_8);
        // the stored answer has the question id mixed in; strip it out
        String final_ans=new String(data7, StandardCharsets.UTF_8).replaceAll(quid,"");

        // The number goes in before HTML parsing, so it renders as part of the question text; e.g.
        // the third row starts with "3. ".
        String qus = count + ". " + final_ques;
        question.setText(htmlToSpanned(qus));
        opta.setText(htmlToSpanned(final_option_a));
        optb.setText(htmlToSpanned(final_option_b));
        optc.setText(htmlToSpanned(final_option_c));
        optd.setText(htmlToSpanned(final_option_d));

        // The exact decoded text "nothing" marks a question with no explanation and hides that
        // view.
        if ((final_explanation.equals("nothing"))) {
            explanation.setVisibility(View.GONE);
        } else {
            // Parsed twice so that escaped markup in the stored text is rendered. For example,
            // "&lt;b&gt;x&lt;/b&gt;" first becomes "<b>x</b>", then a bold x.
            Spanned sexpl = htmlToSpanned(final_explanation);
            Spanned sexpl2 = htmlToSpanned(sexpl.toString());
            explanation.setText(sexpl2);
        }
        final LinearLayout qlyt = view.findViewById(R.id.qtextlyt);
        // Set visible on every bind so the question layout shows whatever state a reused view was
        // left in.
        qlyt.setVisibility(View.VISIBLE);

        String imgname = cursor.getString(cursor.getColumnIndex("img"));
        // A null or empty name hides the image view.
        if ((imgname == null) || imgname.equals("")) {
            imageView.setVisibility(View.GONE);
        } else {
            // A name not starting with "http" becomes the server URL plus "images/", the name and
            // ".jpg", so "q12" ends as that base followed by "images/q12.jpg". Full URLs pass
            // through unchanged.
            if (!imgname.startsWith("http")) imgname = MyPersonalData.getServerUrl() + "images/" + imgname + ".jpg";
            if (imgname.equals("")) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                // DiskCacheStrategy.ALL keeps both the downloaded data and the resized result on
                // disk, so scrolling back does not fetch the image again.
                RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL);
                Glide.with(context).load(imgname).apply(options).into(imageView);
            }
        }

        LinearLayout mainbox = view.findViewById(R.id.mainbox);
        // An exact match with the stripped answer marks the row right, and the stored "0" marks it
        // skipped and also clears any drawable on the question text. Any other value marks it
        // wrong.
        if (final_ans.equals(yourans)) {
            mainbox.setBackgroundResource(R.drawable.rightansbg);
        } else {
            if (yourans.equals("0")) {
                question.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mainbox.setBackgroundResource(R.drawable.skippedbg);
            } else {
                mainbox.setBackgroundResource(R.drawable.wrongbg);
            }
        }

        String correctans;
        // The answer letter picks the option text; any value other than "a", "b" or "c" falls
        // through to option d.
        if (final_ans.equals("a")) {
            correctans = final_option_a;
        } else if (final_ans.equals("b")) {
            correctans = final_option_b;
        } else if (final_ans.equals("c")) {
            correctans = final_option_c;
        } else {
            correctans = final_option_d;
        }

        // For an answer of "b" the view shows "Answer : B", then option b's text on the next line.
        answer.setText("Answer : " + final_ans.toUpperCase() + " \n" + correctans);

        // Each option block sets the drawable, typeface and color in every branch, so nothing
        // carries over from an earlier bind of a reused view. The correct option is bold and green
        // with a tick; the user's wrong choice is plain red; the others use the normal option
        // color.
        if (final_ans.equals("a")) {
            opta.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selected, 0);
            opta.setTypeface(null, Typeface.BOLD);
            opta.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            if (yourans.equals("a")) {
                opta.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                opta.setTypeface(null, Typeface.NORMAL);
                opta.setTextColor(ContextCompat.getColor(context, R.color.red3));
            } else {
                opta.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                opta.setTypeface(null, Typeface.NORMAL);
                opta.setTextColor(ContextCompat.getColor(context, R.color.option_text));
            }
        }

        if (final_ans.equals("b")) {
            optb.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selected, 0);
            optb.setTypeface(null, Typeface.BOLD);
            optb.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            if (yourans.equals("b")) {
                optb.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                optb.setTypeface(null, Typeface.NORMAL);
                optb.setTextColor(ContextCompat.getColor(context, R.color.red3));
            } else {
                optb.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                optb.setTypeface(null, Typeface.NORMAL);
                optb.setTextColor(ContextCompat.getColor(context, R.color.option_text));
            }
        }

        if (final_ans.equals("c")) {
            optc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selected, 0);
            optc.setTypeface(null, Typeface.BOLD);
            optc.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            if (yourans.equals("c")) {
                optc.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                optc.setTypeface(null, Typeface.NORMAL);
                optc.setTextColor(ContextCompat.getColor(context, R.color.red3));
            } else {
                optc.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                optc.setTypeface(null, Typeface.NORMAL);
                optc.setTextColor(ContextCompat.getColor(context, R.color.option_text));
            }
        }

        if (final_ans.equals("d")) {
            optd.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selected, 0);
            optd.setTypeface(null, Typeface.BOLD);
            optd.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            if (yourans.equals("d")) {
                optd.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                optd.setTypeface(null, Typeface.NORMAL);
                optd.setTextColor(ContextCompat.getColor(context, R.color.red3));
            } else {
                optd.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                optd.setTypeface(null, Typeface.NORMAL);
                optd.setTextColor(ContextCompat.getColor(context, R.color.option_text));
            }
        }

        // A new listener is set on each bind; it captures this row's ids, numbered question text
        // and answer, so a report always refers to the row shown.
        reportbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String versionName = "";
                try {
                    // If the package lookup fails the version stays empty and the report is still
                    // sent.
                    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Intent email = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type asks the chooser for apps that handle email messages.
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.supportMail)});
                email.putExtra(Intent.EXTRA_SUBJECT, "Report from " + context.getString(R.string.app_name));
                // The body carries the numbered question, the app version joined to "c_" and the
                // category id, then "_q" and the question id, followed by the answer letter and a
                // prompt for the user's suggestion.
                email.putExtra(Intent.EXTRA_TEXT, "Qu. " + qus + " ( " + versionName + "c_" + quizid + "_q " + quid + " )" + "\nAns: " + final_ans + "\nMy Suggestion is : ");

                try {
                    context.startActivity(Intent.createChooser(email, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public int getViewTypeCount() {
        // The count of view types must be at least 1, so an empty cursor still reports one type.
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a view built for one row is never handed to
        // another position.
        return position;
    }
}
