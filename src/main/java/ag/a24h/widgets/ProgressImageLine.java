/*
 * A thin progress strip split into one segment per 4:3 image of a program, which also changes the
 * shown picture as playback moves. setProgram must be called first, with the program and the
 * ImageView to update; setLatPos supplies the position that onDraw maps onto a 380-unit track.
 * Reached segments are filled with the active paint and the current one partly. When the position
 * lands on a segment's end, drawImage loads the next image with Glide and wraps around to the
 * first one.
 */
package ag.a24h.widgets;

import ag.a24h.api.models.Program;
import ag.a24h.api.models.system.Image;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ProgressImageLine extends View {

    private Paint paint;
    private Paint paintActive;
    private ImageView mMainImage;
    private Program nCurrentProduct;
    /**
     * Progress value from setLatPos; -1 until set, and reset to 0 when the images wrap back to the
     * first.
     */
    private int nLastPoss = -1;
    private Image[] images;
    private static final String TAG = ProgressImageLine.class.getSimpleName();
    /**
     * Last mapped position seen by onDraw, so an image change fires once per new position and not
     * on every redraw.
     */
    private long lastLength;
    /**
     * drawImageIndex counts image-change requests; drawImage skips when it equals indexImage, the
     * index last loaded.
     */
    private long drawImageIndex = 0;
    private int indexImage = -1;
    private boolean isBurLoad = false;

    public ProgressImageLine(Context context) {
        super(context);
        init();
    }

    public ProgressImageLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressImageLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        // paint fills segments not yet reached; paintActive fills reached ones.
        paint.setColor(Color.parseColor("#77ebebeb"));
        paint.setStyle(Paint.Style.FILL);

        new Paint().setColor(Color.parseColor("#dd888888"));

        paintActive = new Paint();
        paintActive.setColor(Color.parseColor("#eeeeee"));
        paintActive.setStyle(Paint.Style.FILL);

        Paint line = new Paint();
        line.setStyle(Paint.Style.STROKE);
        line.setColor(Color.parseColor("#eeeeee"));
    }

    public void setProgram(Program nCurrentProduct, ImageView mMainImage) {
        this.nCurrentProduct = nCurrentProduct;
        this.mMainImage = mMainImage;
        // The program must be non-null here, since its images are read at once.
        this.images = this.nCurrentProduct.getImages("4:3");
    }

    public void setLatPos(int nStringPosition) {
        this.nLastPoss = nStringPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (nCurrentProduct == null) return;
        int left = GlobalVar.scaleVal(10);
        int imgCount = images.length * 2;
        if (images.length == 0) return;
        // With 4 images each segment spans 95 units, and the gap is a tenth of that, scaled but at
        // least 2 scaled units.
        int ofs = 380 / images.length;
        int margin = GlobalVar.scaleVal(ofs / 10);
        if (margin < GlobalVar.scaleVal(2)) {
            margin = GlobalVar.scaleVal(2);
        }

        int val = (imgCount * 100);
        // Maps progress onto the 380-unit track: with 4 images val is 800, so nLastPoss 400 gives
        // pos 190.
        int pos = nLastPoss * 380 / (val);
        long h = GlobalVar.scaleVal(4);

        for (int i = 0; i < images.length; i++) {
            long start = GlobalVar.scaleVal(i * ofs);
            long end = GlobalVar.scaleVal((i + 1) * ofs) - margin;
            // Segments ending before pos are fully active; the others get the pending fill, plus a
            // partial active fill up to pos when pos lies inside them.
            if (end < pos) {
                canvas.drawRect(left + start, -1, left + end + 1, h + 2, paintActive);
            } else {
                canvas.drawRect(left + start, -1, left + end + 1, h + 2, paint);
                if (lastLength != pos) {
                    lastLength = pos;
                    // The image advances only when pos equals a segment's end exactly and has
                    // changed since the last frame.
                    if (end == pos) {
                        drawImageIndex++;
                        drawImage();
                    }
                }
                if (start < pos && end + margin > pos) {
                    canvas.drawRect(left + start, -1, left + pos, h + 2, paintActive);
                }
            }

        }
    }

    public void drawImage() {
        // Advances cyclically through the images; landing on index 0 restarts progress at 0.
        if (drawImageIndex == indexImage) return;
        if (images == null || images.length == 0) return;
        indexImage++;
        indexImage = indexImage % images.length;
        if (indexImage == 0) nLastPoss = 0;
        // Requests the image at the scaled 400 by 300 size with resize=true and loads it into the
        // view given to setProgram.
        String uri = images[indexImage].src + "?w=" + GlobalVar.scaleVal(400) + "&h=" + GlobalVar.scaleVal(300) + "&resize=true";
        Glide.with(getContext()).load(uri).into(mMainImage);
    }
}
