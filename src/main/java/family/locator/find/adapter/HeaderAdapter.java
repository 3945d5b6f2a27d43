/*
 * Adapter that always reports exactly one item, the view given to the constructor, and binds
 * nothing to it.
 */
package family.locator.find.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

// 自定义Header类
public class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final View headerView;

	public HeaderAdapter(View headerView) {
		this.headerView = headerView;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Wraps the same view instance each time; with an item count of one, RecyclerView normally
		// asks for a single holder.
		return new HeaderViewHolder(headerView);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// do nothing
	}

	@Override
	public int getItemCount() {
		return 1;
	}

	class HeaderViewHolder extends RecyclerView.ViewHolder {
		public HeaderViewHolder(View itemView) {
			super(itemView);
		}
	}
}
