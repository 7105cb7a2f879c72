/*
 * Four-step contract, implemented by AudioRecorder: ready, start, stop, and delete an old file.
 */
package com.pellarel.rain.record;

public interface RecordImp {

	public void ready();
	public void start();
	public void stop();
	public void deleteOldFile();


}
