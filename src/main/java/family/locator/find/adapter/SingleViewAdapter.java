/*
 * Presents one caller-supplied view as the only item of a RecyclerView, with nothing bound per
 * position.
 */
package family.locator.find.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SingleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final View rootView;

    public SingleViewAdapter(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public int getItemCount() {
        // Fixed at one, so the view always sits at position 0.
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Wraps the same rootView on every call; a View can have only one parent, so this relies
        // on a single holder being created.
        return new SingleViewHolder(rootView);
    }

    /**
     * A plain holder that adds nothing to the base class.
     */
    class SingleViewHolder extends RecyclerView.ViewHolder {

        public SingleViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
