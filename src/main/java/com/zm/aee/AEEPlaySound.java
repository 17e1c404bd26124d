package com.zm.aee;

import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;

class AEEPlaySound implements Runnable {

	public AEEPlaySound(SoundPool pool){
		mPlayTask = new ArrayList<playSoundTask>();
		mSoundPool = pool;
		mbStop = false;
	}
	public void SetSoundPool(SoundPool pool)
	{
		synchronized (mPlayMutex) 
		{
		 	mSoundPool = pool;	
		}
		
	}
	
	// Plays queued sounds one at a time, polling the queue every 50 ms until stopped
	@Override
	public void run() {
		while (true)
		{
			// The end is decided under the lock that addTask takes, so a task added meanwhile
			// either keeps this thread going or starts a fresh one.
			synchronized (mMutex)
			{
				if (mbStop || mSoundPool == null)
				{
					// Clearing state lets the next addTask start a fresh thread.
					mPlayTask.clear();
					mPlaying = false;
					mThread = null;
					return;
				}
			}

			if (mPlayTask.size() > 0)
			{
				playSoundTask task = null;
				synchronized (mMutex) 
				{
						task = mPlayTask.get(0);
				}
				
				if ( task != null)
				{
					Integer soundId = task.getSoundID();
					if (soundId >= 0)
					{
						synchronized (mPlayMutex) 
						{
							// Volume is a percentage scaled to SoundPool's 0.0–1.0 range, so 50
							// gives 0.5 on both channels; priority 1 and normal rate 1.0.
							int streamId = mSoundPool.play(soundId, mSoundVol / 100.0f , mSoundVol / 100.0f , 1, task.getLoopFlag(), 1.0f);
							task.setStreamId( streamId );
						}
					}
				}
					
				synchronized (mMutex) 
				{
					// The head is removed even when it was null or had a negative ID, so such
					// entries never stall the queue. A played stream is kept for cancelTask.
					if (task != null && task.getStreamId() >= 0)
						mPlayedStreams.put(task.getSoundID(), task.getStreamId());
					mPlayTask.remove(0);
				}
				
			}
						
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public void addTask( Integer SoundID  , int loop )
	{
		synchronized (mMutex) 
		{	
			if (mPlayTask == null)
				mPlayTask = new ArrayList<playSoundTask>();
			if (mPlayTask != null)
			{
				mPlayTask.add(new playSoundTask( SoundID , loop ));
				// A stop not yet seen by the thread no longer drops this task.
				mbStop = false;
				if (!mPlaying)
				{
					mPlaying = true;
					// A new thread starts only after the previous one has reset mThread on exit.
					if (mThread == null)
					{
						mThread = new Thread(this);
						if (mThread != null)
							mThread.start();
					}
				}
			}
		}
	}
	
	public void stopPlayTask()
	{
		 synchronized (mPlayMutex) 
		 {
		 		mbStop = true;
		 }
	}
	
	public void cancelTask(int id)
	{
		if (mPlayTask != null)
		{
			synchronized (mMutex) 
			{	
				// A task already played is out of the queue; its stream is stopped here.
				Integer played = mPlayedStreams.remove(id);
				if (played != null && mSoundPool != null)
					mSoundPool.stop(played);
				int nSize = mPlayTask.size();
				
				for(int i = 0 ; i < nSize ; i++ )
				{
					playSoundTask task = mPlayTask.get(i);
					if (task != null)
					{
						Integer soundId = task.getSoundID();
						if (soundId != null && soundId == id)
						{
							// The stream ID stays -1 until the task has played, so a still-queued
							// task is just dropped.
							if (task.getStreamId() >= 0 && mSoundPool != null)
								mSoundPool.stop(task.getStreamId());
							mPlayTask.remove(i);
							// Only the first matching entry is removed; stopping here keeps the
							// index valid.
							break;
						}	
					}
				}
			}
		}
		
	}
	
	public void setSoundVol(int setVol)
	{
		mSoundVol = setVol;
	}
	
	
	
	public class playSoundTask
	{
		public playSoundTask(Integer SoundID , int loop)
		{
			mSoundID = SoundID;
			mLoop = loop;
		}
		public int getLoopFlag()
		{
			return mLoop; 
		}
		public Integer getSoundID()
		{
			return mSoundID;
		}
		
		public int getStreamId() {
			return mStreamId;
		}
		public void setStreamId(int streamId) {
			this.mStreamId = streamId;
		}
		private Integer mSoundID = -1;
		private int	mLoop = 0;
		private int mStreamId = -1;
	}
	
	
	
	private Thread mThread = null;
	private boolean	mPlaying = false;
	private ArrayList<playSoundTask> mPlayTask = null;
	private SoundPool mSoundPool = null;
	private volatile boolean mbStop = false;
	private HashMap<Integer, Integer> mPlayedStreams = new HashMap<Integer, Integer>();
	private Object  mMutex = new Object(); 
	private Object	mPlayMutex = new Object();
	int mSoundVol = 100;
}
