/*
 * Records microphone audio to a temporary AMR file, driven by a requested-state flag rather than
 * direct calls. Callers only change currentState through start, swithToState or cancel. A daemon
 * Timer task checks it every 100 ms against lastRecordState and starts or stops the MediaRecorder
 * on a change. While running it posts elapsed time to the listener through a Handler, and on stop
 * posts completeRecord with the file and duration. The constructor calls initialize, and clear
 * cancels the timer.
 */
package com.alvoria.mili.chat.media;

import android.media.MediaRecorder;
import android.os.Handler;

import com.alvoria.mili.MiliApplication;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MediaRecordManager {
    public static enum Voice_State {
    	Record_Standby, Record_Running;
    };
    
    private IAudioRecordListener audioRecordListener;
    
    /**
     * These fields are volatile because the timer thread writes them while the Handler's thread
     * reads them.
     */
    private volatile File audioFile;
    private MediaRecorder recorder;
    //录音时长，单位毫秒
    private long durationMillis;
    /**
     * The state the timer task last acted on, compared each tick with currentState, the state
     * callers requested.
     */
    private volatile Voice_State lastRecordState;
    private volatile Voice_State currentState;
    private volatile long startTime;
    
    private Timer timer;
    private Handler handler; 
	
    public MediaRecordManager(){
    	initialize();
    }
    
    /**
     * Runs on the Timer's background thread, not on the Handler's thread.
     */
    private class RecordTask extends TimerTask{
		@Override
		public void run() {
			// Acts only on a change, so each transition starts or stops the recorder once.
			if(!lastRecordState.equals(currentState)){
				if(currentState.equals(Voice_State.Record_Running)){
					startRecord();
    				
    			}else if(lastRecordState.equals(Voice_State.Record_Running)
    					&& currentState.equals(Voice_State.Record_Standby)) {
    				stopRecord();
    				
    			}
    			// Updated after acting so the same transition is not handled again on the next
    			// tick.
    			lastRecordState = currentState;
			}
			
			// While running, a progress update is posted about every 100 ms.
			if(currentState == Voice_State.Record_Running){
				handler.post(new Runnable() {
					public void run() {
						if(audioRecordListener != null){
							durationMillis = getElapsedTime();
							audioRecordListener.recordProgress(durationMillis);
						}
					}
				});
			}
		}

		/**
		 * Deletes the previous recording before creating the next, so the manager keeps at most
		 * one file; if creation throws, audioFile stays null.
		 */
		private void createAudioFile(){
    		File cacheDir = MiliApplication.getInstance().getCacheDir();
    		try {
    			if(audioFile != null){
    				audioFile.delete();
    				audioFile = null;
    			}
				audioFile = File.createTempFile("record", ".amr", cacheDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		
		private void recordComplte(long duration){
    		durationMillis = duration;
    		// Completion is posted to the Handler's thread, which reads audioFile and
    		// durationMillis when it runs.
    		handler.post(new Runnable() {
				public void run() {
					if(audioRecordListener != null){
						audioRecordListener.completeRecord(MediaRecordManager.this, audioFile, durationMillis, audioFile.getAbsolutePath());
					}
				}
			});
    	}
    	
    	private void startRecord(){
    		// Releases any leftover recorder before making a new one.
    		if(recorder != null){
    			recorder.reset();
    			recorder.release();
    			recorder = null;
    		}
            
    		recorder = new MediaRecorder();   
    		recorder.reset();   
    		
    		createAudioFile();   
    		// Configured in the order MediaRecorder needs: source, output format, encoder, output
    		// file, then prepare and start.
    		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);   
    		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
    		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    		recorder.setOutputFile(audioFile.getAbsolutePath());
    		try {   
    			recorder.prepare();   
    		}catch (Exception e) {
    			recorder.reset();
    			recorder.release();
    		}
    		recorder.start();
    		
    		startTime = System.currentTimeMillis();
    		if(audioRecordListener != null){
    			// Unlike progress and completion, this callback is made directly on the timer
    			// thread.
    			audioRecordListener.startRecord();
    		}
		}
    	
    	private void stopRecord(){
    		if(recorder != null){
        		recorder.stop();
        	}
    		// Duration is taken before startTime is reset to 0, after which getElapsedTime would
    		// return 0.
    		recordComplte(getElapsedTime());
    		
    		startTime = 0;
        	recorder.reset();
        	recorder.release();
        	recorder = null;
    	}
    }

	public File getAudioFile() {
		return audioFile;
	}
	
	/**
	 * Zero when no run is active; for example, a start at 1000 and a current time of 3500 give
	 * 2500 ms.
	 */
	private long getElapsedTime(){
		return startTime != 0 ? System.currentTimeMillis() - startTime : 0;
	}
	
	public long getDuration() {
		return durationMillis;
	}

	public Voice_State getState() {
		return currentState;
	}
	
	private void initStatus() {
		startTime = 0;
		durationMillis = 0;
		lastRecordState = Voice_State.Record_Standby;
		currentState = Voice_State.Record_Standby;
	}
    
	/**
	 * Sets standby, then clear cancels the timer and releases the recorder itself.
	 */
	public void cancel() {
		if (currentState.equals(Voice_State.Record_Running)) {
			swithToState(Voice_State.Record_Standby);
		}
		clear();
	}
	
	public void clear() {
		if (timer != null) {
			timer.cancel();
		}
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		if (audioFile != null) {
			// Only marks the file for deletion at VM exit; it stays on disk until then.
			audioFile.deleteOnExit();
		}
		MediaManager.getInstance().requestStopCurrentMedia();
	}
	
	public void initialize(){
		initStatus();
		// The Handler binds to the calling thread's Looper; the daemon timer starts at once with a
		// 100 ms period.
		handler = new Handler();
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new RecordTask(), 0, 100);
	}
	
	public void setAudioRecordListener(IAudioRecordListener audioRecordListener){
		this.audioRecordListener = audioRecordListener;
	}
	
	/**
	 * Toggles between standby and running; the recorder itself changes on the next timer tick.
	 */
	public void start(){
		if(currentState.equals(Voice_State.Record_Standby)){
			swithToState(Voice_State.Record_Running);
			
		}else if(currentState.equals(Voice_State.Record_Running)){
			swithToState(Voice_State.Record_Standby);
		}
	}
	
	/**
	 * Only sets the flag; the timer task performs the actual transition.
	 */
	public void swithToState(Voice_State state) {
		this.currentState = state;
	}
	
	public interface IAudioRecordListener{
		void startRecord();
		void recordProgress(long duration);
		void completeRecord(MediaRecordManager provider, File audioFile, long duration, String audioFilePath);
    }
}
