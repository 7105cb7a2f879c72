/*
 * Opens and closes a voice-talk session on a platform player through native calls. start() stores
 * the player id and user in the shared business data, opens the talk, and closes the monitoring
 * audio when the "ifOpen" flag is true. stop() closes the talk and, under the same flag, reopens
 * that audio one second later on a new thread.
 */
package com.pellarel.rain.record;

import android.media.MediaRecorder;
import android.os.Environment;

import com.pellarel.PlatForm.PlatFormMediaPlayer;
import com.pellarel.rain.base.HfApplication;

import java.io.File;

public class AudioRecorder implements RecordImp{
	

	private MediaRecorder recorder;
    private String fileFolder =Environment.getExternalStorageDirectory().getPath() + "/TestRecord";
    private String fileName;
    private boolean isRecording=false;
    private String userName="";
    private int  playerId;
    
    
    public AudioRecorder(int player,String user)
    {
    	
    	this.playerId=player;
    	userName=user;
    	
    }
    
    
	public void ready() {
		
	}

	public void start() {
		
		
		System.out.println("start~~~~~~~~~"+playerId+"   userName is "+userName);
		
		
		HfApplication.getInstance().saveBusinessDate("playId", playerId);
		HfApplication.getInstance().saveBusinessDate("deviceUser", userName);
		
		// The talk is opened first. Monitoring audio is closed afterwards, and only when "ifOpen"
		// is both present and true.
		PlatFormMediaPlayer.JniOpenVoiceTalk(playerId,userName);
		
		// 对讲期间关闭已打开的监听音频
		if(HfApplication.getInstance().getBusinessDate("ifOpen")!=null&&(Boolean)HfApplication.getInstance().getBusinessDate("ifOpen"))
		{
			PlatFormMediaPlayer.JniCloseAudio(playerId,userName);
		}
		
		
		
	}
	
    
	public void stop() {
		
		
		System.out.println("stop~~~~~~~~~"+playerId);
		
		
		PlatFormMediaPlayer.JniCloseVoiceTalk(playerId,userName);
		
		
		// 对讲结束后延时重新打开监听音频
		if(HfApplication.getInstance().getBusinessDate("ifOpen")!=null&&(Boolean)HfApplication.getInstance().getBusinessDate("ifOpen"))
		{
			
			
			 // Doing the one-second wait on its own thread lets stop() return at once. If the
			 // sleep is interrupted, the audio is still reopened, just without the full delay.
			 new Thread(new  Runnable()  	{

                    public void run()
                    {
                        
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
             
                        PlatFormMediaPlayer.JniOpenAudio(playerId, userName);
                        
                    }
		        
		         }).start();
			
		}
		
		
	}
	
	public void deleteOldFile() {
		// deleteOnExit only schedules removal for when the VM exits. The file stays on disk until
		// then.
		File file = new File(fileFolder+"/"+fileName+".amr");
		file.deleteOnExit();
	}

}
