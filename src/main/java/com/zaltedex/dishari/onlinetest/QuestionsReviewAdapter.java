/*
 * Binds a list of reviewed test questions to review cards, one card per question.
 * onCreateViewHolder inflates the card, and MyViewHolder looks up its views and sets their
 * starting visibility. onBindViewHolder then fills in the HTML-formatted question and options,
 * builds the answer line, loads an optional image with Glide, and paints the correct option green.
 * When the marked answer differs from the correct one, it also paints the marked option red or
 * shows the unanswered notice. Since getItemViewType returns the position, the colors and
 * visibility set while binding stay with the one question they were set for.
 */
package com.zaltedex.dishari.onlinetest;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;

import java.util.List;

public class QuestionsReviewAdapter extends RecyclerView.Adapter<QuestionsReviewAdapter.MyViewHolder> {

    private final Context context;
    private final List<QuestionsReviewTest> questions;
    /**
     * Overwritten on each bind from the current item's image name and only read later in that same
     * call.
     */
    private String imageUrl;


    public QuestionsReviewAdapter(Context context, List<QuestionsReviewTest> questions) {
        this.context = context;
        this.questions = questions;
    }

    //Formatting method
    @SuppressWarnings("deprecation")
    public static Spanned toSpanned(String html) {
        // Picks the Html.fromHtml overload by platform level: below Android N the one-argument
        // form, otherwise the flags form with legacy mode, so the same markup renders on both.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Html.fromHtml(html);
        } else {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView questionView, optionAView, optionBView, optionCView, optionDView, answerView,
                explanationView, noteView, unansweredView;
        LinearLayout explanationBox;
        public ImageView questionImage;

        public MyViewHolder(View view) {
            // Starting state of every card: note hidden, explanation box shown, image hidden until
            // a bind finds an image name.
            super(view);
            questionView = view.findViewById(R.id.mainholding);
            optionAView = view.findViewById(R.id.oa);
            optionBView = view.findViewById(R.id.ob);
            optionCView = view.findViewById(R.id.oc);
            optionDView = view.findViewById(R.id.od);
            answerView = view.findViewById(R.id.infotext);
            explanationView = view.findViewById(R.id.explanationtext);
            noteView = view.findViewById(R.id.notetext);
            noteView.setVisibility(View.GONE);
            explanationBox = view.findViewById(R.id.explanationbox);
            explanationBox.setVisibility(View.VISIBLE);
            unansweredView = view.findViewById(R.id.unansweredText);
            questionImage = view.findViewById(R.id.imageholding) ;
            questionImage.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final QuestionsReviewTest test = questions.get(position);
        String actualanswer = test.getAnswer();
        String markedanswer = test.getMarkedAnswer();

        holder.questionView.setText(toSpanned(test.getQuestion()));
        holder.optionAView.setText(toSpanned(test.getOptionA()));
        holder.optionBView.setText(toSpanned(test.getOptionB()));
        holder.optionCView.setText(toSpanned(test.getOptionC()));
        holder.optionDView.setText(toSpanned(test.getOptionD()));
        // The literal "nothing" marks a question with no explanation, and the explanation text is
        // then left as the layout provides it.
        if (!test.getExplanation().equals("nothing")){
            holder.explanationView.setText(toSpanned(test.getExplanation()));
        }

        // Maps the answer letter to that option's text, and any value other than a, b or c falls
        // through to option D. For example, answer "b" with option B "Paris" gives "Answer : B ",
        // a newline, then "Paris". The option text is used as is here, not passed through
        // toSpanned.
        String correctAnswer = "";
        if (actualanswer.equals("a")) {
            correctAnswer = test.getOptionA();
        } else if (actualanswer.equals("b")) {
            correctAnswer = test.getOptionB();
        } else if (actualanswer.equals("c")) {
            correctAnswer = test.getOptionC();
        } else {
            correctAnswer = test.getOptionD();
        }
        String answerText = "Answer : " + actualanswer.toUpperCase() + " \n" + correctAnswer;

        holder.answerView.setText(answerText);

        // An empty image name keeps the image hidden. A name not starting with "http" is treated
        // as a file on the server, so "q12" becomes the server URL + "images/q12.jpg", while a
        // full address is loaded as given.
        if (!test.getImage().equals("")) {
            if (!test.getImage().startsWith("http")) {
                imageUrl = MyPersonalData.getServerUrl() + "images/" + test.getImage() + ".jpg";
            } else {
                imageUrl = test.getImage();
            }
            if (!test.getImage().equals("")) {
                holder.questionImage.setVisibility(View.VISIBLE);
                // DiskCacheStrategy.ALL keeps both the downloaded and the resized image on disk,
                // so showing the question again can be served from the cache.
                Glide.with(context)
                        .load(imageUrl)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(holder.questionImage);
            }else {
                holder.questionImage.setVisibility(View.GONE);
            }
        } else {
            holder.questionImage.setVisibility(View.GONE);
        }

        // The correct option gets a green background and white text. The four checks are
        // independent, so an answer outside a to d highlights nothing here, even though the answer
        // line above shows option D.
        if (actualanswer.equals("a")) {
            holder.optionAView.setBackgroundResource(R.drawable.circle_button_green);
            holder.optionAView.setTextColor(context.getResources().getColor(R.color.md_white_1000));
        }
        if (actualanswer.equals("b")) {
            holder.optionBView.setBackgroundResource(R.drawable.circle_button_green);
            holder.optionBView.setTextColor(context.getResources().getColor(R.color.md_white_1000));
        }
        if (actualanswer.equals("c")) {
            holder.optionCView.setBackgroundResource(R.drawable.circle_button_green);
            holder.optionCView.setTextColor(context.getResources().getColor(R.color.md_white_1000));
        }
        if (actualanswer.equals("d")) {
            holder.optionDView.setBackgroundResource(R.drawable.circle_button_green);
            holder.optionDView.setTextColor(context.getResources().getColor(R.color.md_white_1000));
        }

        // Only a wrong or missing mark is flagged: the marked option turns red and keeps its
        // default text color, and a mark of "0" shows the unanswered notice instead. When the mark
        // equals the answer, only the green highlight remains.
        if (!actualanswer.equals(markedanswer)) {
            if (markedanswer.equals("a")) {
                holder.optionAView.setBackgroundResource(R.drawable.circle_button_red);
            }
            if (markedanswer.equals("b")) {
                holder.optionBView.setBackgroundResource(R.drawable.circle_button_red);
            }
            if (markedanswer.equals("c")) {
                holder.optionCView.setBackgroundResource(R.drawable.circle_button_red);
            }
            if (markedanswer.equals("d")) {
                holder.optionDView.setBackgroundResource(R.drawable.circle_button_red);
            }

            if (markedanswer.equals("0")) {
                holder.unansweredView.setVisibility(View.VISIBLE);
            }

        }

    }


    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // still passed so the layout's root parameters are applied.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.test_question_review_layout, parent, false);

        return new MyViewHolder(itemView);

    }

    // Each position gets its own view type, so holders are never reused for other items.
    @Override public int getItemViewType( int position ) {
        return position;
    }


}
