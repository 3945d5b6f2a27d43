/*
 * Lists the help questions from the user_guide_question array and opens the details screen for a
 * tapped question, passing its text as "extra_question". Two questions, faq_4 and faq_5, get a
 * different layout and no tap handler. All others use the plain layout and open their answers.
 */
package family.locator.find.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;
import family.locator.find.util.Logger;

import java.util.Arrays;
import java.util.List;

public class UserGuideListActivity extends SwipeBackActivity {
    private String[] questions;

    private void setupViews() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new QuestionAdapter());
    }

    /**
     * True for every question except faq_4 and faq_5, compared by text. Both getItemViewType and
     * bind use it, so a row's layout and whether it can be tapped always agree.
     */
    private boolean isPlainQuestion(String q) {
        List<String> specialQuestion = Arrays.asList(getString(R.string.faq_4),
                getString(R.string.faq_5)
        );
        return !specialQuestion.contains(q);
    }

    private void openQuestion(String q) {
        // Logs the tapped question through the error-level logger before opening the details
        // screen.
        Logger.logError("questionClicked:" + q);
        Intent intent = new Intent(this, UserGuideDetailsActivity.class);
        intent.putExtra("extra_question", q);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide_list);
        // Loaded before setupViews attaches the adapter, which reads questions for its count.
        questions = getResources().getStringArray(R.array.user_guide_question);
        setupViews();
    }

    private class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull QuestionViewHolder h, int i) {
            h.bind(questions[i]);
        }

        @NonNull
        @Override
        public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup vg, int vt) {
            // Type 0 (faq_4 or faq_5) uses item_user_guide_question_4, and type 1 uses the plain
            // question row; keep this mapping in step with the boolean returned by
            // isPlainQuestion.
            int layout = vt == 0 ? R.layout.item_user_guide_question_4 : R.layout.item_user_guide_question_plain;
            return new QuestionViewHolder(LayoutInflater.from(vg.getContext()).inflate(layout, vg, false));
        }

        @Override
        public int getItemCount() {
            return questions.length;
        }

        @Override
        public int getItemViewType(int position) {
            return isPlainQuestion(questions[position]) ? 1 : 0;
        }

        private class QuestionViewHolder extends RecyclerView.ViewHolder {
            private final TextView textView;

            public QuestionViewHolder(@NonNull View iv) {
                super(iv);
                textView = iv.findViewById(R.id.title);
            }

            void bind(String str) {
                textView.setText(str);
                // Type 0 rows never get a listener. Holders are recycled only within one view
                // type, so a plain row's listener never lands on faq_4 or faq_5.
                if (isPlainQuestion(str)) {
                    textView.setOnClickListener(v -> openQuestion(str));
                }
            }
        }
    }
}
