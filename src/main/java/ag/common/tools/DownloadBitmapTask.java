/*
 * Downloads one image from a URL on a background thread, decodes it into a Bitmap, and then, on
 * the UI thread, puts it into a weakly held ImageView and passes it to an optional Loader. The
 * constructor records a start time. doInBackground stores the URL. onPostExecute uses both to log
 * how long the load took. Any failure during fetching or decoding, including running out of
 * memory, is logged and yields a null bitmap, which is still delivered.
 */
package ag.common.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap>{
    /**
     * Held weakly so the running download does not keep a discarded view in memory; get() returns
     * null once the view has been collected.
     */
    private final WeakReference<ImageView> imageViewReference;
    private String urlDisplay;
    private long nStart;
    private final static String TAG = DownloadBitmapTask.class.getSimpleName();

    public interface Loader{
        public void onLoad(Bitmap map);
    }
    private Loader mLoader = null;

    private DownloadBitmapTask(ImageView imageView) {
        this.imageViewReference = new WeakReference<>(imageView);
    }

    public DownloadBitmapTask(ImageView imageView, Loader loader) {
        this.imageViewReference = new WeakReference<>(imageView);
        this.mLoader = loader;
        nStart = System.currentTimeMillis();
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is fetched. It is kept in a field so onPostExecute can log it.
        this.urlDisplay = urls[0];
        Log.i(TAG, "url:" + this.urlDisplay);
        Bitmap bitmap = null;
        try {
            URL u = new URL(urlDisplay);
            // try-with-resources closes the stream whether decoding finishes or fails.
            // decodeStream returns null when the bytes are not a decodable image.
            try (InputStream in = FirebasePerfUrlConnection.openStream(u)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception | OutOfMemoryError e) {
            if(e.getMessage()!=null) {
                String exceptionAsString = e.getMessage();
                Log.i(TAG, exceptionAsString);
            }
        }
        return bitmap;
    }

    @SuppressWarnings({"WrongThread", "BooleanMethodIsAlwaysInverted"})
    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        Log.i(TAG, "url:" + urlDisplay+" time:"+(System.currentTimeMillis()-nStart)+" res: "+(result!=null));
        if(imageViewReference.get() instanceof ImageView) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                // The bitmap is set even when it is null, so a failed download clears whatever
                // image the view showed before.
                imageView.setImageBitmap(result);
                imageView.invalidate();
            }
        }
        if(mLoader != null){
            // The loader gets the same result, possibly null, after the view has been updated.
            mLoader.onLoad(result);
        }
    }
}
