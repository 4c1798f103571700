/*
 * Draws a programme strip under the player covering one hour either side of the seek position,
 * plus a cursor marking how far playback is from that position. Events feed the state: "progress"
 * supplies playback time, "seekChanged" the seek position, and "channel" and "guideUpdate" reset
 * them, with the first three calling updateView on change. updateView moves the cursor and loads
 * the guide for the seek day and the day before, one after the other, then hands the channel's
 * full schedule to the inner ProgressLineView and redraws it. Times held here are Unix seconds,
 * and the strip is laid out on a 1280-unit design width scaled by GlobalVar.scaleVal.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ProgressFragment extends Base24hFragment {

    /**
     * Cursor view whose left margin updateView sets from the gap between playback and seek
     * position.
     */
    private View mCurrentTime;
    private TextView txStart;
    private TextView txEnd;
    private ProgressLineView mDraw;
    /**
     * Playback position in seconds, set from "progress"; zero means none has arrived yet and makes
     * updateView return at once.
     */
    private long nCurrentTime = 0;
    /**
     * Seek position in seconds; the strip is centred on it.
     */
    private long nSeekPos = 0;
    /**
     * Wall-clock milliseconds of the last updateView pass, used to throttle it to one run per 100
     * ms.
     */
    private long nUpdateTime = 0L;
    /**
     * Channel from the last "channel" event, used only to skip repeats of the same id.
     */
    private Channel mChannel;

    public ProgressFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_progress, container, false);
        init();
        txStart = mMainView.findViewById(R.id.tmStart);
        txEnd = mMainView.findViewById(R.id.tmEnd);
        mDraw = new ProgressLineView(getActivity());
        mDraw.setBackgroundColor(Color.parseColor("#aa202020"));
        ((ViewGroup) mMainView).addView(mDraw);
        // The parent supplies these FrameLayout params on addView; the height is changed on that
        // same object, giving the strip 40 design units.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDraw.getLayoutParams();
        lp.height = GlobalVar.scaleVal(40);

        // The strip was added last and so draws over the layout's own children; bringing the
        // labels and cursor to the front keeps them above it.
        txStart.bringToFront();
        txEnd.bringToFront();
        mCurrentTime = mMainView.findViewById(R.id.currentTime);
        mCurrentTime.bringToFront();
        return mMainView;
    }


    @Override
    protected void onEvent(String event, long time, Intent data) {
        // The long argument has a different unit per event: a channel id for "channel", seconds
        // for "seekChanged", milliseconds for "progress", and it is not read for "guideUpdate".
        switch (event) {
            case "channel":
                if (mChannel == null || mChannel.getId() != time) {
                    mChannel = DataMain.instance().get((int) time);
                    updateView();
                }
                break;
            case "seekChanged":
                if (nSeekPos != time) {
                    nSeekPos = time;
                    updateView();
                }
                break;
            case "progress":
                if (nCurrentTime != time) {
                    // Milliseconds become seconds, so 1700000123456 becomes 1700000123.
                    nCurrentTime = time / 1000;

                    // Seek mode 0 means no seek is in progress, so the seek position follows
                    // playback and the cursor stays centred.
                    if (DataMain.instance().getSeekMode() == 0) nSeekPos = nCurrentTime;
                    updateView();
                }
                break;

            case "guideUpdate":
                // Both positions jump to the guide item's start; unlike the other cases this one
                // does not redraw.
                Schedule item = DataMain.instance().getGuide();
                if (item != null) {
                    nSeekPos = item.timestamp;
                    nCurrentTime = item.timestamp;
                }
                break;
        }
    }

    /**
     * Converts a duration in seconds to design units at 1280 per 7200 s, that is 640 per hour; the
     * long division truncates before rounding, so 90 s gives 16.
     */
    private long tm2Pos(long tm) {
        return Math.round(tm * 1280 / 7200);
    }

    private void updateView() {
        if (nCurrentTime == 0) return;
        try {

            if (System.currentTimeMillis() - nUpdateTime < 100) return;
            nUpdateTime = System.currentTimeMillis();
            // Cursor x: 640 is the strip centre, where the seek position sits, and the playback
            // gap is added to it; with playback 60 s ahead, 60 maps to 10, giving 640 + 10 − 2 =
            // 648 before scaling.
            int tm = GlobalVar.scaleVal((int) tm2Pos(nCurrentTime - nSeekPos) + 640 - 2);
            if (getActivity() == null) return;
            Button mSeekBar = getActivity().findViewById(R.id.seekBar);
            // Nothing is moved or loaded unless the activity's seek bar has focus.
            if (mSeekBar == null || !mSeekBar.isFocused()) return;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mCurrentTime.getLayoutParams();
            if (lp != null) {
                lp.leftMargin = tm;
                mCurrentTime.setLayoutParams(lp);
                // The guide day comes from the seek position, falling back to playback time while
                // the seek position is zero.
                long guideTime = nSeekPos == 0 ? nCurrentTime : nSeekPos;
                // Day strings are formatted from milliseconds; stepping back 86400 s also loads
                // the previous day, so a window that crosses midnight has items from both days.
                String previousDay = TimeFunc.sysDayFormat().format((guideTime - 86400) * 1000);
                final String currentDay = TimeFunc.sysDayFormat().format(guideTime * 1000);

                // The guide comes from DataMain's current channel, not from mChannel.
                Channel channel = DataMain.instance().getChannel();
                if (channel != null) {
                    // The current day is requested only after the previous day has loaded, and
                    // channel.all() is read after both; an error on either load shows a message
                    // and skips the redraw.
                    channel.guideList(previousDay, new Schedule.Loader() {
                        @Override
                        public void onLoad(Schedule[] listOne) {
                            channel.guideList(currentDay, new Schedule.Loader() {
                                @Override
                                public void onLoad(Schedule[] listOne) {
                                    Schedule[] list = channel.all();
                                    mDraw.set(list, nSeekPos);
                                    mDraw.invalidate();
                                }

                                @Override
                                public void onError(int code, Message msg) {
                                    GlobalVar.GlobalVars().error(msg, 2);
                                }
                            });
                        }

                        @Override
                        public void onError(int code, Message msg) {
                            GlobalVar.GlobalVars().error(msg, 2);
                        }
                    });
                }
            }
        } catch (NullPointerException excep) {
            // A null anywhere in the pass, such as a view or activity that is gone, abandons only
            // this update.
            excep.printStackTrace();
        }
    }

    /**
     * Draws each schedule item overlapping the two hours centred on tm as a coloured block, and
     * places the start and end labels of the item that contains tm.
     */
    public class ProgressLineView extends View {

        Paint paint;
        Paint stroke;
        Paint newGuide;
        Paint newGuide2;
        Paint paintActive;

        /**
         * Schedule and centre time in seconds, set together by set() before each invalidate.
         */
        Schedule[] list;
        long tm;


        public ProgressLineView(Context context) {
            super(context);
            init();
        }

        public ProgressLineView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ProgressLineView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        /**
         * Colours: paint and stroke for past items, newGuide for items not yet started and the
         * unaired part of the item on air, and paintActive for the item at tm.
         */
        private void init() {
            paint = new Paint();
            paint.setColor(Color.parseColor("#cc3f70aa"));
            paint.setStyle(Paint.Style.FILL);

            newGuide = new Paint();
            newGuide.setColor(Color.parseColor("#cc4a4a4a"));
            newGuide.setStyle(Paint.Style.FILL);

            newGuide2 = new Paint();
            newGuide2.setColor(Color.parseColor("#dd00FF00"));
            newGuide2.setStyle(Paint.Style.FILL);

            paintActive = new Paint();
            paintActive.setColor(Color.parseColor("#FFFFFF"));
            paintActive.setStyle(Paint.Style.FILL);


            stroke = new Paint();
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(2);
            stroke.setColor(Color.parseColor("#FFFFFF"));

        }

        void set(Schedule[] list, long tm) {
            this.list = list;
            this.tm = tm;
        }


        @Override
        protected void onDraw(Canvas h) {
            super.onDraw(h);

            // Current wall-clock time in seconds; items starting after it count as future.
            long nEndTime = System.currentTimeMillis() / 1000;
            long windowStart = tm - 3600;
            long windowEnd = tm + 3600;
            // With no schedule both labels are hidden and nothing is drawn.
            if (list == null || list.length == 0) {
                txStart.setVisibility(View.GONE);
                txEnd.setVisibility(View.GONE);
            } else {
                txStart.setVisibility(View.VISIBLE);
                txEnd.setVisibility(View.VISIBLE);
            }
            if (list == null || list.length <= 0) return;
            for (Schedule item : list) {
                // Skips items wholly outside the window; what remains ends after windowStart and
                // starts before windowEnd.
                if (item.etm() <= windowStart || item.timestamp >= windowEnd) continue;
                // The clauses accept items ending inside the window, starting inside it, or
                // starting before it; an item starting exactly at windowStart and ending at or
                // after windowEnd matches none of them and is not drawn.
                if ((item.etm() > windowStart && item.etm() < windowEnd) ||
                        (item.timestamp > windowStart && item.timestamp < windowEnd) ||
                        (item.timestamp < windowStart && item.timestamp < windowEnd))
                {
                    // The active item is the one spanning tm: it starts at or before tm and ends
                    // after it.
                    if (item.etm() > tm && item.timestamp <= tm) {
                        txStart.setText(item.time());
                        txEnd.setText(item.timeEnd());
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) txStart.getLayoutParams();

                        if (lp != null) {
                            // The start label sits 62 scaled units left of the block's start, and
                            // the end label at the block's end.
                            lp.leftMargin = (int) (tm2Pos(item.timestamp) - GlobalVar.scaleVal(62));
                            txStart.setLayoutParams(lp);
                        }
                        FrameLayout.LayoutParams lpEnd = (FrameLayout.LayoutParams) txEnd.getLayoutParams();
                        if (lp != null) {
                            lpEnd.leftMargin = (int) (tm2Pos(item.etm()));
                            txEnd.setLayoutParams(lpEnd);
                        }
                        drawGuide(h, item, paintActive, paintActive);
                    } else { // Неактивные передачи
                        if (nEndTime < item.timestamp)
                            drawGuide(h, item, newGuide, paintActive);
                        else
                            drawGuide(h, item, paint, stroke);
                    }
                }
            }
        }

        /**
         * Maps an absolute time to x: the offset from the centre time at 640 units per hour, plus
         * 640 for the centre, then scaled; a time 1800 s before tm lands at 640 − 320 = 320.
         */
        long tm2Pos(long tm) {
            return GlobalVar.scaleVal((Math.round((tm - this.tm) * 1280 / 7200) + 640));
        }

        /**
         * Fills the item's span, keeping its last unit for a divider in lineColor; both rectangles
         * reach 5 units above and 10 below the strip height.
         */
        void drawGuide(Canvas h, Schedule item, Paint backColor, Paint lineColor) {
            long nHeight = GlobalVar.scaleVal(40);
            long s = tm2Pos(item.timestamp);
            long e = tm2Pos(item.etm());
            h.drawRect(s, -5, e - 1, 10 + nHeight, backColor);
            h.drawRect(e - 1, -5, e, 10 + nHeight, lineColor);
            long nEndTime = System.currentTimeMillis() / 1000;
            // For the item on air now, the part from now to its end is painted over in the future
            // colour; while playing live on a current channel, that part starts at the playback
            // position instead.
            if (item.timestamp < nEndTime && nEndTime < item.etm()) {
                s = tm2Pos(nEndTime);
                if (Channel.current != null && Channel.bPlaybackLive)
                    s = tm2Pos(nCurrentTime);

                e = tm2Pos(item.etm());
                h.drawRect(s + 1, -5, e - 1, 10 + nHeight, newGuide);
                h.drawRect(s, -5, e, 10 + nHeight, newGuide);

            }
        }
    }
}
