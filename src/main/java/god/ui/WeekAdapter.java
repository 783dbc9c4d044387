/*
 * RecyclerView adapter that shows one toggle button per day label, backed by a parallel list of
 * selected flags copied from the caller. Each WeekViewHolder reports taps through onDayToggled,
 * which flips that day's flag and rebinds the item so setDayStyle redraws it. getSelectedDays
 * returns the adapter's own list, so it reflects every toggle made so far.
 */
package god.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pricefull.lordganeshamantra.R;

import java.util.ArrayList;
import java.util.List;

public class WeekAdapter extends RecyclerView.Adapter<WeekViewHolder> implements WeekViewHolder.OnDayClickListener {

    /**
     * Needs at least days.length entries; onBindViewHolder reads the flag at the same index as the
     * label.
     */
    private final List<Boolean> selectedDays = new ArrayList<Boolean>();
    private final Context context;
    private String[] days;

    public WeekAdapter(Context c, String[] days, List<Boolean> selectedDays) {
        context = c;
        this.days = days;
        this.selectedDays.clear();
        this.selectedDays.addAll(selectedDays);
    }

    private static void setDayStyle(boolean selected, Button button, Context c) {
        // Selected days get the circular background with white text; unselected days get a
        // transparent background with black text.
        if (selected) {
            button.setBackgroundResource(R.drawable.circularbg);
            button.setTextColor(ContextCompat.getColor(c, R.color.white));
        } else {
            button.setBackgroundColor(ContextCompat.getColor(c, R.color.transparent));
            button.setTextColor(ContextCompat.getColor(c, R.color.black));
        }
    }

    @Override
    public int getItemCount() {
        return days.length;
    }

    @Override
    public WeekViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_week, parent, false);

        return new WeekViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(WeekViewHolder w, int position) {
        String day = days[position];
        w.button.setText(day);
        setDayStyle(selectedDays.get(position), w.button, context);
    }

    public List<Boolean> getSelectedDays() {
        return selectedDays;
    }

    @Override
    public void onDayToggled(int pos) {
        // Example: position 2 going from false to true, then rebinding only that item.
        selectedDays.set(pos, !selectedDays.get(pos));
        notifyItemChanged(pos);
    }
}
