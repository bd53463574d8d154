/*
 * Hands out indices into a fixed set of preallocated byte buffers so callers can reuse buffers
 * instead of allocating new ones. Free indices live in arrayPositions. getElement takes one,
 * either blocking indefinitely or polling up to a timeout. getByteArray maps an index to its
 * buffer, and freeByteArray returns the index and wakes any waiters. Moves in and out of
 * arrayPositions take lockRemove, and storage is built lazily by reset, which either getElement
 * variant calls when the list is null, such as before first use or after destroyPool.
 */
package com.ralvono.common.pools;

import android.util.Log;

import com.ralvono.common.Constants;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("RedundantIfStatement")
public class ByteArrayPool
{
	private static final String TAG = "ByteArrayPool";
	private int sizePool;
	private int sizeSingleArray;
	/**
	 * Free list of buffer indices: an index is either here or held by a caller. Indices are taken
	 * from the front and returned to the back.
	 */
	List<Integer> arrayPositions;
	byte[][] byteArrayPool;
	private String id;
	
	Object lockRemove = new Object();
	Object lockAdd = new Object();

	/**
	 * Counts timed getElement calls that gave up and returned -1.
	 */
	AtomicInteger countEmptyPool = new AtomicInteger();
	
	public ByteArrayPool(int sizeSingleElement, int size, String id)
	{
		this.sizeSingleArray = sizeSingleElement;
		this.sizePool = size; 
		this.id=id;
	}
	 
	/**
	 * Returns a free index, or -1 if none became free within maxWaitingTime ms or an exception was
	 * thrown. Waits are 10 ms at a time, and a notifyAll from freeByteArray ends a wait early.
	 * With maxWaitingTime of 0 or less it never waits.
	 */
	public int getElement(int maxWaitingTime)
	{
		int ret =-1;
		try
		{
			long initialTime = System.currentTimeMillis();
				
			synchronized (lockRemove) 
			{
				if (arrayPositions==null) 
				{
					if (Constants.SHOW_ERROR_LOGS)
					{
						Log.e("RalvonoCommon", "ByteArrayPool - getElement(maxWaitingTime) - arrayPositions is null, initialize it");
					}
					
				    reset();
				}
				
				long currentTime = initialTime; 
				// Elapsed time is read before each wait, so the loop can run about one 10 ms wait
				// past the limit.
				while (arrayPositions.size()==0 && (currentTime-initialTime)<maxWaitingTime)
				{
					currentTime = System.currentTimeMillis();
					
					try 
					{
						lockRemove.wait(10);
					} 
					catch (InterruptedException e) 
					{
						Log.e(TAG, "ByteArrayPool - getElement - id= " + this.id + ", InterruptedException: ", e);
					}
				}
				
				if (arrayPositions.size()>0)
				{				
					ret = arrayPositions.remove(0);
				}
				else
				{
					countEmptyPool.incrementAndGet();	
				}
			}
			
		}
		catch (Exception e) 
		{
			 Log.e(TAG, "ByteArrayPool - getElement - id= " + this.id + ", arrayPositions: " + (arrayPositions==null ? "NULL" : ("size= " + arrayPositions.size())) + ", Exception: ", e);
		}

		return ret;					
	}

	public int getElement()
	{
		synchronized (lockRemove) {
			if (arrayPositions==null) {
				if (Constants.SHOW_ERROR_LOGS) {
					Log.e("RalvonoCommon", "ByteArrayPool - getElement - arrayPositions is null, initialize it");
				}
				reset();
			}

			// waits until a position is freed
			while (arrayPositions.size() == 0) {
				try {
					// wait releases lockRemove so freeByteArray can add an index and call
					// notifyAll.
					lockRemove.wait();
				} catch (InterruptedException e) {
					Log.e(TAG, "ByteArrayPool - getElement - id= " + this.id + ", InterruptedException: ", e);
				}
			}

			int ret = arrayPositions.remove(0);
			return ret;
		}
	}
	
	public byte[] getByteArray(int position)
	{
		return byteArrayPool[position];
	}
	
	/**
	 * Duplicates are not checked: freeing the same index twice puts it in the list twice.
	 */
	public void freeByteArray(int position)
	{
		synchronized (lockRemove) {
			arrayPositions.add(position);
			lockRemove.notifyAll();
		}
	}
	
	public void destroyPool()
	{
		byteArrayPool=null;
		arrayPositions=null;
	}
	
	public void reset()
	{
		// Rebuilds the full free list 0..sizePool-1 regardless of which indices are out. Existing
		// buffers are kept and are allocated only when null.
		arrayPositions= new ArrayList<Integer>(sizePool);
		for (int i=0;i<sizePool;i++)
		{
			arrayPositions.add(i);
		}

		if (byteArrayPool==null)
		{
			byteArrayPool= new byte[sizePool][sizeSingleArray];
		}
	}
	
	public int size()
	{
		return sizePool;
	}

	public int sizeSingleElement()
	{
		return sizeSingleArray;
	}
}
