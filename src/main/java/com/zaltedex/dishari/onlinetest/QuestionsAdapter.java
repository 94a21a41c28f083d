/*
 * Shows one test question per row with four HTML-rendered options, an optional image and a skip
 * button, and records the chosen answer. Each click writes the option letter, or 0 for skip, into
 * the testdata table of the external SQLite database under the 1-based question number. It then
 * marks the chosen option with the bg drawable and clears the others. An image given as a bare
 * name is fetched from the server's images folder as .jpg; a full http URL is loaded directly.
 */
package com.zaltedex.dishari.onlinetest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.dbhelper.ExternalDbOpenHelper;

import java.util.List;

public class QuestionsAdapter extends RecyclerView.Adapter<QuestionsAdapter.MyViewHolder> {

    /**
     * Name of the external database that storeAnswer opens on each click.
     */
    private static final String dbName = MyPersonalData.getExternalDbName();
    CardView cardA, cardB, cardC, cardD;
    private final Context context;
    private final List<QuestionsTest> questions;
    /**
     * Set in onBindViewHolder only for questions with an image, and read there straight after.
     */
    String imageUrl;

    public QuestionsAdapter(Context context, List<QuestionsTest> questions) {
        this.questions = questions;
        this.context = context;
    }

    /**
     * Renders the HTML in question and option text; API 24 and up use the flag form, older
     * versions the single-argument call.
     */
    private static Spanned toSpanned(String str) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
        }
        else {
            return Html.fromHtml(str);
        }
    }

    /**
     * Upsert of one answer: counts the rows of testdata whose _id equals qno, updates ans when one
     * exists and inserts _id and ans otherwise. A second click on the same question overwrites the
     * first, e.g. a then c leaves c.
     */
    private void storeAnswer(int qno, String ans) {
        SQLiteDatabase mydb = new ExternalDbOpenHelper(context, dbName).openExternalDatabase();
        int count;
        ContentValues cv = new ContentValues();
        cv.put(BaseColumns._ID, qno);
        cv.put("ans", ans);
        Cursor cursor = mydb.rawQuery("SELECT COUNT(*)  FROM testdata WHERE _id=" + qno, null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        if (count > 0) {
            mydb.update("testdata", cv, "_id=" + qno, null);
        } else {
            mydb.insert("testdata", null, cv);
        }
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final QuestionsTest questionobj = questions.get(position);
        holder.questionText.setText(toSpanned(questionobj.getQuestion()));
        holder.optionA.setText(toSpanned(questionobj.getOptionA()));
        holder.optionB.setText(toSpanned(questionobj.getOptionB()));
        holder.optionC.setText(toSpanned(questionobj.getOptionC()));
        holder.optionD.setText(toSpanned(questionobj.getOptionD()));

        // A name without http becomes a server path, e.g. q7 gives the server URL plus
        // images/q7.jpg; a full URL is used as it is.
        if (!questionobj.getImage().equals("")) {
            if (!questionobj.getImage().startsWith("http")) {
                imageUrl = MyPersonalData.getServerUrl() + "images/" + questionobj.getImage() + ".jpg";
            } else {
                imageUrl = questionobj.getImage();
            }
        }
        // An empty name hides the image; any other is loaded through Glide with every result
        // cached on disk.
        if (questionobj.getImage().equals("")) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(context).load(imageUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(holder.image);
        }
        // Answers are keyed 1-based, so the row at position 0 is stored as question 1.
        final int questionNumber = position + 1;

        // Each option stores its letter, then highlights only itself by giving it the bg drawable
        // and clearing the other three backgrounds.
        holder.optionA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeAnswer(questionNumber, "a");
                holder.optionA.setBackgroundResource(R.drawable.bg);
                holder.optionB.setBackgroundResource(0);
                holder.optionC.setBackgroundResource(0);
                holder.optionD.setBackgroundResource(0);
            }
        });
        holder.optionB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeAnswer(questionNumber, "b");
                holder.optionA.setBackgroundResource(0);
                holder.optionB.setBackgroundResource(R.drawable.bg);
                holder.optionC.setBackgroundResource(0);
                holder.optionD.setBackgroundResource(0);
            }
        });
        holder.optionC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeAnswer(questionNumber, "c");
                holder.optionA.setBackgroundResource(0);
                holder.optionB.setBackgroundResource(0);
                holder.optionC.setBackgroundResource(R.drawable.bg);
                holder.optionD.setBackgroundResource(0);
            }
        });
        holder.optionD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeAnswer(questionNumber, "d");
                holder.optionA.setBackgroundResource(0);
                holder.optionB.setBackgroundResource(0);
                holder.optionC.setBackgroundResource(0);
                holder.optionD.setBackgroundResource(R.drawable.bg);
            }
        });
        // Skip stores 0 for the question and clears all four highlights, so no option stays
        // marked.
        holder.skipOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeAnswer(questionNumber, "0");
                holder.optionA.setBackgroundResource(0);
                holder.optionB.setBackgroundResource(0);
                holder.optionC.setBackgroundResource(0);
                holder.optionD.setBackgroundResource(0);
            }
        });
    }
    @Override
    public QuestionsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_question, parent, false);
        return new QuestionsAdapter.MyViewHolder(itemView);

    }
    @Override
    public int getItemCount() {
        return questions.size();
    }
    /**
     * Each position is its own view type, so a holder is only reused for the same position and the
     * highlight set by a click stays with its question.
     */
    @Override
    public int getItemViewType(int position) { return position; }
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView questionText, optionA, optionB, optionC, optionD, skipOption;
        public ImageView image;
        LinearLayout explanationLayout;
        public MyViewHolder(View view) {
            super(view);
            questionText = view.findViewById(R.id.question);
            optionA = view.findViewById(R.id.opta);
            optionB = view.findViewById(R.id.optb);
            optionC = view.findViewById(R.id.optc);
            optionD = view.findViewById(R.id.optd);
            skipOption = view.findViewById(R.id.skipoption);
            // The skip option stays visible, the image is hidden until a bind with an image shows
            // it, and the explanation layout is hidden.
            skipOption.setVisibility(View.VISIBLE);
            image = view.findViewById(R.id.image);
            image.setVisibility(View.GONE);
            // These assign the adapter's own fields, so after several holders are made they hold
            // the cards of the one created last.
            cardA = view.findViewById(R.id.cardopta);
            cardB = view.findViewById(R.id.cardoptb);
            cardC = view.findViewById(R.id.cardoptc);
            cardD = view.findViewById(R.id.cardoptd);
            explanationLayout = view.findViewById(R.id.linearLayoutExplanation);
            explanationLayout.setVisibility(View.GONE);

        }
    }
}
