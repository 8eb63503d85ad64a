/*
 * Runs a list of ICommandTask through an ITaskRunner one after another and reports progress to a
 * handler using numeric message codes. run sums the sizes of ProgressTask items as the total,
 * registers itself as each one's listener, and stops at the first failure or cancel.
 * onTaskProgress adds up bytes and sends at most one progress message per second. runningTask and
 * bCanceled are shared with the UI handler's cancel, which cancels the current task. start runs
 * the same on a new thread and passes the result to its listener.
 */
package com.pelvorio.comm.sync;

import android.app.Activity;
import android.content.Context;

import com.pelvorio.comm.utils.Api;

import java.util.ArrayList;
import java.util.Date;

public class CommandTaskGroup implements ProgressTask.ITaskListener{
	/***
	 * 用于通知
	 */
	ICommandTask runningTask;
	
	private long dtStart = 0;   //开始发送时间
	long lProgress = 0;  //完成进度
	long lTaskSize = 0;  //总进度
	boolean bCanceled = false;
	long dtLastNotified = new Date().getTime();
	
	public static interface ITaskGroupListener{
		public void onCancelled();
		public void onComplete(boolean bReturn);
	}
	
	ITaskGroupListener listener = null;
	
	protected boolean doTask(ITaskRunner r,ICommandTask t)
	{
		runningTask = t;
		boolean bReturn = r.runTask(t);
		runningTask = null;
		if(t instanceof ProgressTask)
		{
			
		}
		return bReturn;
	}
	
	IProgressHandler handler ;
	
	public CommandTaskGroup(Context ac, String title)
	{
		// Only an Activity on the main thread gets a UI handler with a cancel hook; otherwise a
		// plain ProgressHandler is used.
		if (ac instanceof Activity && Api.isMainThread()){
			handler = new UIProgressHandler((Activity)ac,title,"") {
				@Override
				public void onCancel() {
					bCanceled = true;
					if(runningTask!=null)
					{
						if(runningTask instanceof IProgressTask)
							((IProgressTask)runningTask).cancel();
						runningTask = null;
					}
					if(listener!=null)listener.onCancelled();
				}
			};
		}else{
			handler = new ProgressHandler(ac,title);
		}
	}
	
	/**
	 * Sends code 1 with the total size, 2 with the index and name for each task, 5 on failure, 7
	 * on failure after cancel, and 3 when all succeed. An empty list returns false without any
	 * message.
	 */
	public boolean run(ITaskRunner r,ArrayList<ICommandTask> tasks){
		if(tasks.size()==0)
		{
			return false;
		}
			dtStart  = new java.util.Date().getTime();
			

			
			lTaskSize = 0;
			// Only ProgressTask sizes count toward the total; other tasks add nothing.
			for(int i=0;i<tasks.size();i++){
				ICommandTask c = tasks.get(i);
				if(c instanceof ProgressTask){
					lTaskSize += ((ProgressTask)c).size;
				}
			}
			handler.handleMessage(1, lTaskSize, null);
			int t_index = 0;
			for(int i=0;i<tasks.size();i++){
				if(bCanceled){
					return false;
				}
				
				ICommandTask t = tasks.get(i);
				if(t instanceof ProgressTask){
					((ProgressTask) t).setListener(this);
				}
				handler.handleMessage(2, t_index, t.getTaskName());
				if(!doTask(r,t)){
					if(bCanceled){
						handler.handleMessage(7, 0, t.getTaskName());
						return false;
					}else{
						handler.handleMessage(5, 0, t.getTaskName());
						return false;
					}
				}
				t_index++;
			}
			handler.handleMessage(3,0,null);
			return true;
	}
	
	public void start(final ITaskRunner r,final ArrayList<ICommandTask> tasks , final ITaskGroupListener listener){
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean ret = CommandTaskGroup.this.run(r,tasks);
				listener.onComplete(ret);
			}
			
		}).start();
	}
	
	@Override
	public void onTaskProgress(IProgressTask t, byte[] chunk) {
		// Bytes add up across all tasks, so the percentage is of the whole group, e.g. 500000 of
		// 2000000 bytes prints 25.0%.
		lProgress += chunk.length;
		long dtNow = new  java.util.Date().getTime();
		if ((dtNow - dtLastNotified)>1000){
			handler.handleMessage(4, getProgress(), String.format("%s %.1f%% (%.1f kBytes/s)", t.getTaskName(),lProgress*100.0/lTaskSize,getSpeed()/1000));
			dtLastNotified = dtNow;
		}
	}
	public long getProgress()
	{
		return lProgress;
	}
	public double getSpeed(){
		long dtNow = new  java.util.Date().getTime();
		// Bytes per second since run began, e.g. 500000 bytes after 2000 ms gives 250000, printed
		// as 250.0 kBytes/s.
		return (double)lProgress*1000/(dtNow-dtStart);
	}
}
