/*
 * Pager adapter that inflates one full-screen preview page per Image, shows its large file through
 * Glide with caching turned off, and wires the page's PDF, rotate and share buttons. Button
 * handlers for rotate and share are attached only once a second Glide load has delivered the
 * bitmap. Rotating rewrites the image file in place and can also update an outside view passed to
 * the three-argument constructor. getItemPosition forces every page to be rebuilt on
 * notifyDataSetChanged, so rewritten files are shown again.
 */
package com.dorvano.myfuellog2.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.photos.Image;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jsibbold.zoomage.ZoomageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MyViewPagerAdapter extends PagerAdapter {
    /**
     * Held by reference; getCount and instantiateItem read it directly, so positions must stay
     * within its current size.
     */
    private ArrayList<Image> images;

    private Activity activity;
    /**
     * Optional view set only by the three-argument constructor; rotate copies the new bitmap into
     * it when it is an ImageView.
     */
    private View v;

    public MyViewPagerAdapter(Activity activity, ArrayList<Image> images) {
        this.images = images;
        this.activity = activity;

    }

    public MyViewPagerAdapter(Activity activity, ArrayList<Image> images, View v) {
        this.images = images;
        this.activity = activity;
        this.v = v;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and added by hand below; the returned page is the key
        // that isViewFromObject and destroyItem compare against.
        View viewLayout = inflater.inflate(R.layout.image_fullscreen_preview, container,
                false);

        ZoomageView imageView = (ZoomageView) viewLayout.findViewById(R.id.image_preview);
        ImageView btnRotate = viewLayout.findViewById(R.id.rotate);
        ImageView btnShare = viewLayout.findViewById(R.id.share);
        ImageView btnPdf = viewLayout.findViewById(R.id.pdf);

        mettiImmagine(imageView, images.get(position), btnRotate, btnPdf, btnShare);

        container.addView(viewLayout);

        return viewLayout;
    }

    private void mettiImmagine(ZoomageView imageView, Image Image, ImageView btnRotate, ImageView btnPdf, ImageView btnShare) {



        // Memory and disk caches are skipped so that a file rotated and saved under the same path
        // is read again instead of served stale.
        Glide.with(activity).load(Image.getLarge())
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                .into(imageView);

        // The PDF button appears only when the path is non-empty and the file exists on disk;
        // otherwise it stays invisible but keeps its space.
        if (Image.getFilePdf() == null || Image.getFilePdf().equals("")) {
            btnPdf.setVisibility(View.INVISIBLE);
        } else {
            final File filePdf = new File(Image.getFilePdf());

            if (filePdf.exists()) {
                btnPdf.setVisibility(View.VISIBLE);
                btnPdf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The file is exposed through the FileProvider authority with a read grant
                        // so an outside viewer can open it; NO_HISTORY keeps that viewer out of
                        // the back stack.
                        Intent intent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(activity, "com.dorvano.myfuellog2.fileprovider", filePdf));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);

                    }
                });
            } else {
                btnPdf.setVisibility(View.INVISIBLE);
            }
        }

        // This second load, as a Bitmap, drives dopoRisorsa; until it completes, the rotate and
        // share buttons have no handlers and do nothing.
        Glide.with(activity)
                .asBitmap()
                .load(Image.getLarge())
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }


                    @Override
                    public void onResourceReady(@NonNull Bitmap finalBitmap, @Nullable Transition<? super Bitmap> transition) {
                        dopoRisorsa(imageView, Image, finalBitmap, btnRotate, btnPdf, btnShare);
                    }
                });
    }


    private void dopoRisorsa(ZoomageView imageView, Image Image, Bitmap finalBitmap, ImageView btnRotate, ImageView btnPdf, ImageView btnShare) {

        System.out.println("accaxa per image " + Image.getLarge() + " con bitmap " + finalBitmap + " alpha? " + finalBitmap.hasAlpha());

        if (imageView != null) {


            // Transparent images get a white background
            if (finalBitmap.hasAlpha()) {
                imageView.setImageBitmap(finalBitmap);

                imageView.setBackgroundColor(Color.WHITE);
            }
        }


        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TabAdapter.getInstance().attendi1secondo(view);
                System.out.println("Questa aimmagine " + Image.getLarge());

                // Each tap decodes the file freshly from disk, so turns add up: two taps give 180
                // degrees. The result is saved back to the same path as PNG at quality 100
                // whatever the file's extension.
                BitmapFactory.Options ioptions = new BitmapFactory.Options();
                ioptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(Image.getLarge(), ioptions);
                bitmap = ImageRotator.rotate(bitmap, 90);
                imageView.setImageBitmap(bitmap);
                System.out.println("Dovrebbe salvare in " + Image.getLarge());

                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(Image.getLarge());
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                } catch (IOException ex) {
                    ex.printStackTrace();
                }


                // Keeps an outside thumbnail in step with the rotated image.
                if (MyViewPagerAdapter.this.v != null) {
                    if (MyViewPagerAdapter.this.v instanceof ImageView) {
                        System.out.println("aaa è imageview");
                        ((ImageView) MyViewPagerAdapter.this.v).setImageBitmap(bitmap);
                    }
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = (LayoutInflater) MyViewPagerAdapter.this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View printShareView = inflater.inflate(R.layout.print_share_view, null);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the dimensions first, so the full image is not decoded just to choose
                // a sample size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(Image.getLarge(), options);

                int height = options.outHeight;
                int width = options.outWidth;
                int inSampleSize = 1;

                // Halve the size while both sides stay at least 400 px
                while (true) {
                    if ((width /= 2) < 400) break;
                    if ((height /= 2) < 400) break;
                    inSampleSize *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                Bitmap myPhoto = BitmapFactory.decodeFile(Image.getLarge(), options);

                // The sampled photo and the inflated share layout go to TabAdapter, and the bitmap
                // it returns is what gets shared.
                final Bitmap sharedBitmap = TabAdapter.getInstance().mettiNellaVista(printShareView, MyViewPagerAdapter.this.activity, myPhoto, MyViewPagerAdapter.this.activity.getString(R.string.immagine));
                TabAdapter.getInstance().shareBitmap(MyViewPagerAdapter.this.activity, sharedBitmap, "share", String.format(Locale.getDefault(), "%s - %s %s", new  Object[]{MyViewPagerAdapter.this.activity.getString(R.string.app_name), MyViewPagerAdapter.this.activity.getString(R.string.Share), ""}), MyViewPagerAdapter.this.activity.getResources().getString(R.string.Statistiche), "Statistiche1");

            }
        });
    }


    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same page view that instantiateItem added and returned.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as changed, so the pager destroys and re-creates all pages on
        // each notifyDataSetChanged.
        return POSITION_NONE;
    }
}
