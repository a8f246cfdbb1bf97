/*
 * Binds a list of EqItem objects to equalizer rows, each with a gain seek bar, a frequency label,
 * a gain label and an editable factor field. Seek bar progress is gain plus 18, and a user move is
 * accepted only within 4 steps of the stored gain. Accepted moves write the new gain straight into
 * the shared EqItem and report it. Touching a bar or clicking a row marks exactly one item
 * selected in eqList and reports it through onEqItemViewListener. That listener is called without
 * a null check, so it must be set before the user interacts. The factor field last touched is
 * remembered in currEditText, and calling handleEqFactorTextChanged with true parses, clamps,
 * rounds and reports its value.
 */
package com.cyvotra.gsound.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dps.gsound.R;
import com.cyvotra.gsound.entity.Eq;
import com.cyvotra.gsound.entity.EqItem;
import com.cyvotra.gsound.ui.view.SelectAllRunnable;
import com.cyvotra.gsound.utils.Common;
import com.cyvotra.gsound.utils.DSPConstants;
import com.cyvotra.gsound.utils.LogUtil;
import com.cyvotra.gsound.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EqItemRecyclerAdapter extends RecyclerView.Adapter {
    private static final String TAG = EqItemRecyclerAdapter.class.getSimpleName();
    private final static int VIEW_TYPE_EQ_ITEM = 1;
    /**
     * Holds the adapter's own list, but the EqItem objects in it are the caller's. Gain and
     * selection changes made here are therefore visible to whoever passed them in.
     */
    private List<EqItem> eqList = new ArrayList<>();
    /**
     * Last factor field that got ACTION_DOWN in any row; it is null until the first touch and is
     * read by handleEqFactorTextChanged.
     */
    private EditText currEditText = null;
    private OnEqItemViewListener onEqItemViewListener;

    public interface OnEqItemViewListener {
        void eqSelected(int position);

        void eqGainChanged(int position, int progress, boolean isFromUser);

        void eqFactorChanged(int position, float factor);

        void onSeekBarTouch(boolean isTouching);
    }

    public void setOnEqItemViewListener(OnEqItemViewListener onEqItemViewListener) {
        this.onEqItemViewListener = onEqItemViewListener;
    }

    /**
     * Copies the element references, so later changes to the caller's list do not change the rows,
     * but edits to the items themselves do.
     */
    public void setEqList(List<EqItem> _list) {
        eqList.clear();
        for (EqItem eqItem : _list) {
            eqList.add(eqItem);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<EqItem> getEqList() {
        return eqList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // Returns null for any other view type, but getItemViewType always returns
        // VIEW_TYPE_EQ_ITEM.
        EqItemViewHolder eqItemViewHolder = null;
        if (viewType == VIEW_TYPE_EQ_ITEM) {
            View view = android.view.View.inflate(context, R.layout.item_equalizer_control, null);
            eqItemViewHolder = new EqItemViewHolder(view);
        }
        return eqItemViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_EQ_ITEM) {
            EqItemViewHolder eqItemViewHolder = (EqItemViewHolder) holder;
            eqItemViewHolder.setDataToView(position, eqList.get(position));
        }
    }

    private class EqItemViewHolder extends RecyclerView.ViewHolder {
        private View eqChLayout;
        private TextView frequencyValue;
        private SeekBar eqSeekBar;
        private EditText eqFactorEditText;
        private TextView eqGainText;
        private Handler mHandler;

        public EqItemViewHolder(View itemView) {
            super(itemView);
            eqSeekBar = (SeekBar) itemView.findViewById(R.id.verticalSeekBar);
            frequencyValue = (TextView) itemView.findViewById(R.id.frequencyValue);
            eqFactorEditText = (EditText) itemView.findViewById(R.id.eqFactorEditText);
            eqGainText = (TextView) itemView.findViewById(R.id.eqGainText);
            eqChLayout = itemView.findViewById(R.id.eqChLayout);
            mHandler = new Handler();
        }

        /**
         * Example: an eqGain of -5 gives progress 13, and 0 gives 18. A freq of 800 shows "800Hz",
         * 2000 shows "2KHz" and 1500 shows "1.5KHz".
         */
        public void setDataToView(int position, EqItem eqItem) {

            Eq eq = eqItem.eq;

            int eqGain = eqItem.eq.eqGain;
            int progress = eqGain + 18;
            eqSeekBar.setProgress(progress);
            eqGainText.setText(String.valueOf(eqGain));

            String frequency = eq.freq + "Hz";
            if (eq.freq >= 1000) {
                if (eq.freq % 1000 == 0) {
                    frequency = eq.freq / 1000 + "KHz";
                } else {
                    frequency = eq.freq / 1000f + "KHz";
                }
            }
            frequencyValue.setText(frequency);

            // Setting the text fires the row's text watcher, which calls
            // handleEqFactorTextChanged(false); with false that call only logs.
            eqFactorEditText.setText(StringUtils.getOnePointFloat(eq.eqFactor));
            setSeekBarListener(position, eqItem, eqSeekBar);
            // The EqItem.selected flag drives the row's background, so selection changes made
            // elsewhere appear only when the row is bound again.
            if (eqItem.selected) {
                eqChLayout.setBackgroundResource(R.mipmap.eq_control_bg_selected);
            } else {
                eqChLayout.setBackgroundResource(R.color.transparent);
            }
            setEqOnClickListener(position, eqChLayout);
            setEqOnClickListener(position, frequencyValue);
            setEqOnClickListener(position, eqGainText);
            setEqFactorListener(position, eqFactorEditText);
        }

        /**
         * The listener is replaced on each bind, so a recycled seek bar always reports the
         * position and EqItem of its current row.
         */
        private void setSeekBarListener(final int position, final EqItem eqItem, final SeekBar seekBar) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // The window is the stored gain plus or minus 4 steps. With a gain of 2
                        // (progress 20), 23 is accepted and the gain becomes 3, but 30 snaps back
                        // to 20. Because each accepted step moves the stored gain, a slow drag can
                        // travel the whole range while a far jump is refused.
                        if (progress <= eqItem.eq.eqGain + 18 + 4
                                && progress >= eqItem.eq.eqGain + 18 - 4) {
                            eqGainText.setText(String.valueOf(progress - 18));
                            // The listener is called before eqGain is updated, so it still sees
                            // the old value in the item.
                            onEqItemViewListener.eqGainChanged(position, progress - 18, true);
                            eqItem.eq.eqGain = progress - 18;
                        } else {
                            // This call happens inside the listener with fromUser false, so the
                            // nested callback does nothing.
                            seekBar.setProgress(eqItem.eq.eqGain + 18);
                        }

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    LogUtil.d(TAG, "onStartTrackingTouch");
                    onEqItemViewListener.onSeekBarTouch(true);
                    // Resets the bar to the stored gain so that the touch-down spot does not count
                    // as a change.
                    seekBar.setProgress(eqItem.eq.eqGain + 18);
                    // Selection matches on EqItem.position, so each item's position field must
                    // equal its index in the list. No notify is made here, so the backgrounds do
                    // not change until the rows are bound again.
                    for (EqItem _eqItem : eqList) {
                        if (_eqItem.position == position) {
                            _eqItem.selected = true;
                        } else {
                            _eqItem.selected = false;
                        }
                    }

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    LogUtil.d(TAG, "onStopTrackingTouch");
                    onEqItemViewListener.onSeekBarTouch(false);
                    // Selection is reported when the touch ends, not when it begins.
                    onEqItemViewListener.eqSelected(position);
                }
            });
        }

        private void setEqOnClickListener(final int position, View view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (EqItem _eqItem : eqList) {
                        if (_eqItem.position == position) {
                            _eqItem.selected = true;
                        } else {
                            _eqItem.selected = false;
                        }
                    }
                    onEqItemViewListener.eqSelected(position);
                }
            });
        }

        private void setEqFactorListener(final int position, EditText editText) {
            // The row position is stored as the tag and parsed back from its string form in
            // handleEqFactorTextChanged.
            editText.setTag(position);
            editText.setOnTouchListener(editTouchListener);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    handleEqFactorTextChanged(false);
                }
            });
        }

        private View.OnTouchListener editTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Select-all runs after a delay and the touch is not consumed (false), so the
                    // EditText still takes focus and places its cursor normally.
                    mHandler.postDelayed(new SelectAllRunnable((EditText) v), Common.ON_TOUCH_SELECT_ALL_DELAY);// 文本全选
                    currEditText = ((EditText) v);
                }
                return false;
            }
        };
    }


    /**
     * Empty or unparsable text becomes EQ_FACTOR_MIN, and any other value is clamped into the MIN
     * to MAX range. When isSoftHide is false nothing else happens. This method never writes
     * eqFactor into eqList; the change reaches the data only through the listener.
     */
    public void handleEqFactorTextChanged(boolean isSoftHide) {
        if (currEditText != null) {
            float eqFactor;
            String temp = currEditText.getText().toString();

            if (TextUtils.isEmpty(temp)) {
                if (isSoftHide) {
                    eqFactor = DSPConstants.EQ_FACTOR_MIN;
                } else {
                    eqFactor = DSPConstants.EQ_FACTOR_MIN;
                }
            } else {
                try {
                    eqFactor = Float.valueOf(temp);
                } catch (Exception e) {
                    eqFactor = DSPConstants.EQ_FACTOR_MIN;
                }

                if (eqFactor < DSPConstants.EQ_FACTOR_MIN) {
                    eqFactor = DSPConstants.EQ_FACTOR_MIN;
                }
                if (eqFactor > DSPConstants.EQ_FACTOR_MAX) {
                    eqFactor = DSPConstants.EQ_FACTOR_MAX;
                }
            }

            LogUtil.d(TAG, "handleEqFactorTextChanged temp=" + temp + ",eqFactor=" + eqFactor);
            if (isSoftHide) {
                // Uses the position from the field's last bind.
                int position = Integer.valueOf(currEditText.getTag().toString());
                //返回一位小数
                eqFactor = Float.valueOf(StringUtils.getOnePointFloat(eqFactor));
                // Compares after rounding to one decimal, so values that differ only past the
                // first decimal are not reported.
                if (eqFactor != eqList.get(position).eq.eqFactor) {
                    onEqItemViewListener.eqFactorChanged(position, eqFactor);
                }
                // This setText fires the watcher again, which calls this method with false and so
                // only logs, so there is no loop.
                currEditText.setText(String.valueOf(eqFactor));
            }
        }
    }


    @Override
    public int getItemCount() {
        return eqList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_EQ_ITEM;
    }
}
