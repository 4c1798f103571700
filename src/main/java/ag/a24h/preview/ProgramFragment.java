/*
 * A program detail screen, opened through newInstance with a product id, which asks Program.one
 * for that program and renders it once the result arrives. onLoad picks a poster and a backdrop
 * from the program's images, shows the poster with Picasso and a blurred copy of the backdrop, and
 * fills in the title, age and rating line, and description. It then puts a ProgramItemFragment for
 * the same program into the product_list container. A load error shows the message and closes the
 * activity one second later.
 */
package ag.a24h.preview;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.system.Image;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

public class ProgramFragment extends Base24hFragment implements Program.LoaderOne {
    private static final String ARG_PRODUCT_ID = "ARG_PRODUCT_ID";
    private static final String ARG_MODE = "ARG_MODE";
    /**
     * Set only from the arguments in onCreate, so it stays 0 when the fragment was created without
     * them.
     */
    private long product_id;

    /**
     * product_id must not be null, because putLong takes a primitive and unboxing a null Long
     * throws NullPointerException.
     */
    public static ProgramFragment newInstance(Long product_id, int mode) {
        ProgramFragment fragment = new ProgramFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PRODUCT_ID, product_id);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            product_id = getArguments().getLong(ARG_PRODUCT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation fails, the error is only printed and no program is requested, so onLoad
        // never runs for this view.
        try {
            mMainView = inflater.inflate(R.layout.fragment_program, container, false);
            init();
            // The result comes back through this fragment's onLoad or onError.
            Program.one(product_id, this);
        } catch (OutOfMemoryError | InflateException e) {
            e.printStackTrace();
        }
        return mMainView;
    }

    @Override
    public void onLoad(Program program) {
        // The fragment is not attached yet, so the same call is reposted every 10 ms with no limit
        // until getActivity() is available.
        if(getActivity() == null){
            new Handler().postDelayed(() -> onLoad(program),10l);
            return;
        }

        ImageView mPreview = mMainView.findViewById(R.id.preview);
        ImageView mBig = mMainView.findViewById(R.id.big);
        String mSrcPreview = null;
        String mSrcBig = null;
        // Takes the first image with aspect ratio "2:3" as the poster and the first with "16:9" as
        // the backdrop; for images [16:9 A, 2:3 B, 2:3 C] the poster is B and the backdrop is A.
        if (program.img != null) {
            for (Image i : program.img) {
                if (mSrcPreview == null && i.ar != null && i.ar.equals("2:3"))
                    mSrcPreview = i.src;
                if (mSrcBig == null && i.ar != null && i.ar.equals("16:9"))
                    mSrcBig = i.src;
            }
        }

        // A ratio that was not found falls back to the first image, so a single 1:1 image X serves
        // as both; an empty array leaves both null.
        if (program.img!=null && program.img.length>0) {
            if (mSrcPreview == null)
                mSrcPreview = program.img[0].src;
            if (mSrcBig == null)
                mSrcBig = program.img[0].src;
        }

        // The fallback above sets both sources together, so either both are null or both hold a
        // URL.
        if (mSrcBig != null){
            // The requested size is 1280x720, passed through GlobalVar.scaleVal before being added
            // as query parameters.
            String url = mSrcBig + "?w=" + GlobalVar.scaleVal(1280) + "&h=" + GlobalVar.scaleVal(720) + "&resize=true";
            Picasso.get().load(mSrcPreview).into(mPreview);
            // The downloaded backdrop is blurred with radius 7.5 before display; a null download
            // or a null blur result leaves the big image unchanged.
            new DownloadBitmapTask(null, output -> {
                Bitmap bitmap;
                if (output != null) {
                    bitmap = BlurBuilder.blur(getActivity(), output, 7.5f);
                    if (bitmap != null)
                        mBig.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                }
            }).execute(url);
        }

        String str = program.name;
        TextView textView = mMainView.findViewById(R.id.prodName);
        textView.setText(str);

        // Each non-zero part ends with the separator "  |  ", so age 16 with an IMDB rating of 7.5
        // gives "16+  |  IMDB: 7.5  |  ".
        str = "";
        if (program.age>0) str = program.age + "+  |  ";
        if (program.ratingIMDB > 0) str += "IMDB: " + program.ratingIMDB  + "  |  ";
        if (program.ratingKinopoisk > 0) str += "Кинопоиск: " + program.ratingKinopoisk  + "  |  ";
        textView = mMainView.findViewById(R.id.prodProp);
        textView.setText(str);

        // An empty or null short description falls back to the full description, and then to an
        // empty string.
        str = program.shortDescription;
        if (str==null || str.equals("")) str = program.description;
        if (str==null) str = "";

        textView = mMainView.findViewById(R.id.prodDescr);
        textView.setText(str);

        ProgramItemFragment fragment = ProgramItemFragment.newInstance(program);
        // Set before the transaction so that the child hands it to its adapter when its schedule
        // loads.
        fragment.autoFocus = true;
        if(getActivity()!=null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.product_list, fragment);
            // Allowing state loss lets the replace go through even after the activity has saved
            // its state, at the cost that the change may be lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onError(int code, Message message) {
        GlobalVar.GlobalVars().error(message, 2l);
        new Handler().postDelayed(() -> {
            // The activity is closed one second after the error is shown, and only if the fragment
            // is still attached.
            if(getActivity()!=null)
                getActivity().finish();
        },1000);
    }
}
