/*
 * Plays a local video full screen, taking its path from the "videoPath" intent extra. onCreate
 * attaches a VideoView to a MediaController that keeps re-showing itself, starts playback once the
 * media is prepared, and closes the page when playback completes, when the back image is tapped,
 * or when the back key reaches the controller. onDestroy pauses the player and lets the controller
 * hide for real, because its hide override only passes through once the page is finishing. A
 * static helper also builds a wrap-content dialog from any layout id.
 */
package com.pellarel.rain.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.pellarel.smallraindrops.again.R;

public class LocalVideoPlayer extends Activity {
    
    private VideoView player;
    private ImageView remoteBack;
    private String oriVideoUrl;
    private TextView titleView;
    private MediaController mediaController;
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.local_player);
        
        
        player = (VideoView)findViewById(R.id.surface_view);
        
        remoteBack = (ImageView)findViewById(R.id.remoteBack);
        titleView = (TextView)findViewById(R.id.fileTitle);
        
        oriVideoUrl = getIntent().getStringExtra("videoPath");
        System.out.println("oriVideoUrl======================" + oriVideoUrl);
        
        titleView.setText(getStringResouce(R.string.local_preview));
        
        // 控制条始终显示，返回键直接关闭页面
        mediaController = new MediaController(this){
            
            // Re-showing instead of hiding keeps the control bar on screen, even after its timeout
            // or a touch. Once the page finishes, the bar really hides (onDestroy), so its window
            // goes with the page.
            public void hide(){
                
                if (isFinishing()) {
                    super.hide();
                } else {
                    show();
                }
                
            }
            // Shows the bar as soon as a player is attached, so it appears at the setMediaPlayer
            // call below without waiting for a touch.
            public void setMediaPlayer(MediaPlayerControl player){
                
                super.setMediaPlayer(player);
                    
                show();
                    
                
            }
            

            // Every key event is consumed, so keys other than back do nothing while the controller
            // has focus. The action is not checked, so finish() runs on both the down and the up
            // event of the back key.
            @Override
            public boolean dispatchKeyEvent(KeyEvent event)
            {
            
            
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ) 
                {
                    
                    finish();
                
                }
            
                return true;
                
            }

        
        
        };
        
        // This call runs the override above and so shows the bar. The VideoView attaches the same
        // controller again on the next line.
        mediaController.setMediaPlayer(player);
        

        player.setMediaController(mediaController);
        player.setVideoURI(Uri.parse(oriVideoUrl));
        // setVideoURI prepares the media asynchronously, so playback is started only in this
        // callback, once the media is ready.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

            public void onPrepared(MediaPlayer mediaPlayer)
            {
                mediaPlayer.start();
            }
        
        });
        
        
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {

            public void onCompletion(MediaPlayer mp)
            {
            
                System.out.println("play complete..............");
                
                // Pauses the finished player before the page closes.
                mp.pause();
                
                finish();
            
            }

            
        
        });
        
        
        remoteBack.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
            
                finish();
            
            }
            
        
        });
        
        

    }
    
    
    private String getStringResouce(int name)
    {
    
        return getResources().getString(name);
    
    }
    
    
    /**
     * The layout is inflated with a null parent, so its root's own layout params are not applied;
     * the dialog imposes wrap_content in both directions instead.
     */
    public static Dialog getDialog(Context context, int theme, int customerViewId) {
        Dialog dialog = new Dialog(context, theme);
        View v = LayoutInflater.from(context).inflate(customerViewId, null);
        dialog.setContentView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT)); 
        return dialog;
    }
  
    

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The hide() call below reaches the real hide only if isFinishing() is true. A page
        // destroyed without finishing gets its bar re-shown instead.
        player.pause();
        mediaController.hide();
    }

   
}
