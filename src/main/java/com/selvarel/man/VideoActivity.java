/*
 * Full-screen player for one video. onCreate reads url_video from the Intent extras and builds an
 * ExoPlayer with adaptive track selection and an HTTP extractor source for that url. It binds the
 * player to the PlayerView and starts playback at once. onPause only pauses the player, onDestroy
 * releases it, and the close button finishes the activity. Without extras no player is created, so
 * both lifecycle hooks check for null.
 */
package com.selvarel.man;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class VideoActivity extends AppCompatActivity {

    static String TAG="VideoActivity";

    Context contexto;

    /**
     * Null until onCreate finds extras, and again after onDestroy.
     */
    SimpleExoPlayer exoPlayer;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        contexto =this;
        //ocultamos la barra de navegacion
        View decorView = getWindow().getDecorView();
        // The immersive sticky flag keeps the navigation bar hidden until the user swipes, and
        // keep-screen-on stops the display from sleeping during playback.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //cargamos el video
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            String url_video = bundle.getString("url_video");

            exoPlayer = ExoPlayerFactory.newSimpleInstance(contexto);
            // Only the player below is used: this first one is released.
            exoPlayer.release();

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            exoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter)));

            Uri mp4VideoUri = Uri.parse(url_video);
            // The string passed here is the HTTP user agent sent with each video request.
            DefaultHttpDataSourceFactory demoSourceFactory = new DefaultHttpDataSourceFactory("exoplayer_video");
            DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();
            // The two nulls are the event handler and the listener, so loading errors are not
            // reported back to this activity.
            ExtractorMediaSource mediaSourceVideo = new ExtractorMediaSource(mp4VideoUri, demoSourceFactory,
                    defaultExtractorsFactory, null, null);

            PlayerView exoPlayerImagen = findViewById(R.id.video_player_view);
            exoPlayerImagen.setPlayer(exoPlayer);

            // prepare starts buffering, and because playWhenReady is true, playback begins as soon
            // as enough data is buffered.
            exoPlayer.prepare(mediaSourceVideo);
            exoPlayer.setPlayWhenReady(true);

        }
        //cerramos la actividad pulsando el boton de cerrar
        ImageView bCerrar = findViewById(R.id.bCerrar);
        bCerrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops video and audio while the activity is not in front. Without extras
        // there is no player.
        if(exoPlayer!=null) exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release frees the player's decoders and network resources, and nulling the field means
        // no released player is left for the null checks to find.
        if(exoPlayer!=null) exoPlayer.release();
        exoPlayer = null;
    }




}
