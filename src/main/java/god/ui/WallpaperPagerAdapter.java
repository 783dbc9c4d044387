/*
 * ViewPager adapter that shows one wallpaper image per entry of a TypedArray of drawable
 * resources, loaded through Picasso. Long-pressing a page opens a "Set as wallpaper?" dialog.
 * Choosing "Yes" runs SetWallpaperTask on the thread-pool executor: it shows a non-cancelable
 * progress dialog on the UI thread, calls WallpaperManager.setResource in the background, then
 * shows a success or failure toast and closes the dialog. The task holds its context only weakly,
 * so a pending task does not keep a finished activity in memory.
 */
package god.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.pricefull.lordganeshamantra.R;

import god.utils.ToastUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class WallpaperPagerAdapter extends PagerAdapter {

    /**
     * Page i shows wallpapers.getResourceId(i, 0); the adapter never recycles this array.
     */
    private final TypedArray wallpapers;
    private final LayoutInflater inflater;

    public WallpaperPagerAdapter(Context context, TypedArray wallpapers) {
        this.wallpapers = wallpapers;
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
    }

    private void setWallpaper(Context c, int wallpaperResId) {
        new SetWallpaperTask(c).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                wallpaperResId);
    }

    @Override
    public int getCount() {
        // One page per array entry.
        return wallpapers.length();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = inflater.inflate(R.layout.viewpager_item, container,
                false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        // The image view's own context is used for Picasso and is what the later dialog receives.
        Context context = imageView.getContext();
        int sdk = Build.VERSION.SDK_INT;
        // Devices above API 19 take the chained .fit() call, and API 19 and below pass 360 and 540
        // instead. With a null context neither branch runs and the image stays empty.
        if (context != null && sdk > 19)
            Picasso.with(context).load(wallpapers.getResourceId(position, 0))
                    .fit().into(imageView);
        else if (context != null) {
            Picasso.with(context).load(wallpapers.getResourceId(position, 0))
                    .resize(360, 540).into(imageView);
        }
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showWallpaperDialog(v.getContext(),
                        wallpapers.getResourceId(position, 0));
                // Returning false leaves the long-press unconsumed.
                return false;
            }
        });
        // The inflated view is both added and returned, so isViewFromObject can match pages by
        // identity.
        container.addView(itemView);
        return itemView;
    }

    public void showWallpaperDialog(final Context context,
                                    final int wallpaperResId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Set as wallpaper?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setWallpaper(context, wallpaperResId);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.show();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches only the exact view returned by instantiateItem.
        return view == object;
    }

    private static class SetWallpaperTask extends AsyncTask<Integer, Void, Boolean> {

        /**
         * A weak reference lets the activity be collected while the task is pending; each phase
         * checks it before using it.
         */
        private final WeakReference<Context> contextRef;
        /**
         * Both fields are set in onPreExecute on the UI thread and read by the later phases.
         */
        ProgressDialog progressDialog;
        WallpaperManager wallpaperManager;

        public SetWallpaperTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // return true if wallpaper changed else return false
            try {
                // params[0] is the drawable resource id passed to executeOnExecutor.
                wallpaperManager.setResource(params[0]);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If the context is already gone, no manager or dialog is created.
            Context context = contextRef.get();
            if (context != null) {
                // initialize wallpaper manager
                wallpaperManager = WallpaperManager.getInstance(context);

                // initialize progressDialog
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Context context = contextRef.get();
            if (context != null) {
                // true means setResource completed; false means it threw IOException.
                if (result)
                    ToastUtils.show
                            (context, "Wallpaper changed successfully", Toast.LENGTH_SHORT);
                else
                    ToastUtils.show
                            (context, "Fail to set wallpaper", Toast.LENGTH_SHORT);

                // hide progressDialog if it is showing
                if (progressDialog != null)
                    progressDialog.cancel();
            }
        }
    }
}
