/*
 * Holds one day button and forwards each tap to the listener, which is the adapter, as the
 * holder's current adapter position.
 */
package god.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.pricefull.lordganeshamantra.R;

public class WeekViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    public Button button;
    private OnDayClickListener listener;

    public WeekViewHolder(View v, final OnDayClickListener listener) {
        super(v);
        this.listener = listener;
        button = (Button) v.findViewById(R.id.item_week_button);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_week_button:
                // The position is read at tap time, so it stays correct even if items moved after
                // this holder was bound.
                listener.onDayToggled(getAdapterPosition());
                break;
        }
    }


    public interface OnDayClickListener {
        void onDayToggled(int pos);
    }
}
