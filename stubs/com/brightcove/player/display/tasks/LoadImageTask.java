// Stand-in for the video player's image loader: loads the image at a URI in the background, sets
// it on the ImageView, then emits the success event type. A failed load is logged and emits
// nothing.
package com.brightcove.player.display.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.brightcove.player.event.EventEmitter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class LoadImageTask extends AsyncTask<URI, Void, Bitmap> {

    private static final String TAG = LoadImageTask.class.getSimpleName();

    private final ImageView mImageView;

    private final EventEmitter mEventEmitter;

    private String mSuccessEventType;

    public LoadImageTask(ImageView imageView, EventEmitter eventEmitter) {
        mImageView = imageView;
        mEventEmitter = eventEmitter;
    }

    public void setSuccessEventType(String successEventType) {
        mSuccessEventType = successEventType;
    }

    @Override
    protected Bitmap doInBackground(URI... uris) {
        try (InputStream stream = uris[0].toURL().openStream()) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Could not load " + uris[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "No image to show");
            return;
        }
        mImageView.setImageBitmap(bitmap);
        if (mSuccessEventType != null) {
            mEventEmitter.emit(mSuccessEventType);
        }
    }
}
