/*
 * Shows the answer paragraphs for one help question passed in the "extra_question" extra. The
 * question text is compared with localized FAQ strings to pick the string array of answers. That
 * array must be loaded before the adapter is attached, because the adapter reads the answers field
 * for its count and its rows. Each answer gets the default row layout unless its text equals one
 * of a fixed set of FAQ strings, which selects a second layout.
 */
package family.locator.find.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import family.locator.find.R;
import family.locator.find.SwipeBackActivity;

import java.util.Arrays;
import java.util.List;

public class UserGuideDetailsActivity extends SwipeBackActivity {
    /**
     * Answers for the current question; set only when the question matches one of the eight known
     * strings.
     */
    private String[] answers;

    /**
     * Matches by full text, so the caller must pass exactly the localized question string.
     * TextUtils.equals accepts null without throwing; it just matches nothing.
     */
    private void loadAnswers(String q) {
        if (TextUtils.equals(q, getString(R.string.faq_locate))) {
            answers = getResources().getStringArray(R.array.faq_answers_locate);
        } else if (TextUtils.equals(q, getString(R.string.faq_add_device))) {
            answers = getResources().getStringArray(R.array.faq_answers_add_device);
        } else if (TextUtils.equals(q, getString(R.string.faq_find_wallet))) {
            answers = getResources().getStringArray(R.array.faq_answers_find_wallet);
        } else if (TextUtils.equals(q, getString(R.string.faq_geofence))) {
            answers = getResources().getStringArray(R.array.faq_answers_geofence);
        } else if (TextUtils.equals(q, getString(R.string.faq_half_visible))) {
            answers = getResources().getStringArray(R.array.faq_answers_half_visible);
        } else if (TextUtils.equals(q, getString(R.string.faq_background_update))) {
            answers = getResources().getStringArray(R.array.faq_answers_background_location_update);
        } else if (TextUtils.equals(q, getString(R.string.faq_movement_status))) {
            answers = getResources().getStringArray(R.array.faq_answers_movement_status);
        } else if (TextUtils.equals(q, getString(R.string.faq_receive_message))) {
            answers = getResources().getStringArray(R.array.faq_answers_receive_message);
        }
    }

    private void setupViews() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        final String q = getIntent().getStringExtra("extra_question");
        // Runs before the adapter is set, since AnswerAdapter reads answers as soon as the list
        // lays out.
        loadAnswers(q);
        ((TextView) findViewById(R.id.question)).setText(q);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AnswerAdapter());
    }

    /**
     * Builds the list of strings afresh on each call, and getItemViewType calls it once per row
     * position.
     */
    private boolean isSpecialQuestion(String q) {
        List<String> specialQuestion = Arrays.asList(getString(R.string.faq_72),
                getString(R.string.faq_8),
                getString(R.string.faq_9),
                getString(R.string.faq_10),
                getString(R.string.faq_11),
                getString(R.string.faq_12),
                getString(R.string.faq_13),
                getString(R.string.faq_14),
                getString(R.string.faq_15),
                getString(R.string.faq_7),
                getString(R.string.faq_72_1)
        );
        return specialQuestion.contains(q);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide_details);
        setupViews();
    }

    private class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.AnswerViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull AnswerViewHolder h, int i) {
            h.bind(answers[i]);
        }

        @NonNull
        @Override
        public AnswerViewHolder onCreateViewHolder(@NonNull ViewGroup vg, int vt) {
            // View type 1, from isSpecialQuestion, selects item_user_guide_answer_6; any other
            // type gets the plain answer row.
            int layout = vt == 1 ? R.layout.item_user_guide_answer_6 : R.layout.item_user_guide_answer;
            return new AnswerViewHolder(LayoutInflater.from(vg.getContext()).inflate(layout, vg, false));
        }

        @Override
        public int getItemCount() {
            return answers.length;
        }

        @Override
        public int getItemViewType(int position) {
            // The answer's own text, not the question, is checked against the special strings.
            return isSpecialQuestion(answers[position]) ? 1 : 0;
        }

        private class AnswerViewHolder extends RecyclerView.ViewHolder {
            private final TextView textView;

            public AnswerViewHolder(@NonNull View iv) {
                super(iv);
                textView = iv.findViewById(R.id.title);
            }

            /**
             * Only sets the text; these rows have no click handling.
             */
            void bind(String str) {
                textView.setText(str);
            }
        }
    }
}
